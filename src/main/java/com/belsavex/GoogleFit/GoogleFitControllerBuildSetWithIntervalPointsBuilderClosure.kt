/*
 * Builds one Google Fit data point per call for an interval, storing the integer value either as
 * an int or as a float depending on the flag given at construction.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.Field
import java.util.concurrent.TimeUnit

internal class GoogleFitControllerBuildSetWithIntervalPointsBuilderClosure(private val source: DataSource, private val timestamp: Long, private val isFloat: Boolean, private val field: Field) : Function3<Long, Long, Int, DataPoint?> {
    // from and to are offsets relative to the base timestamp
    override fun invoke(from: Long, to: Long, value: Int): DataPoint? {
        // With timestamp 1000 and offsets 0 and 500, the interval runs from 1000 to 1500
        // milliseconds.
        val builder: DataPoint.Builder = DataPoint.builder(source).setTimeInterval(timestamp + from, timestamp + to, TimeUnit.MILLISECONDS);
        return if (isFloat) builder.setField(field, value.toFloat()).build() else builder.setField(field, value).build();
    }
}

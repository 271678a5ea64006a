/*
 * Stores one averaged pulse reading and its time span, and when called as a function writes both
 * into a Google Fit data point builder.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import java.util.concurrent.TimeUnit

internal class GoogleFitControllerExportStatisticOximetryMeasurementPulseClosure(private val startTimestamp: Long, private val endTimestamp: Long, private val averagePulse: Float) :
    (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    /**
     * Both timestamps are read as milliseconds, and the result is whatever the chained setter
     * calls return.
     */
    override fun invoke(builder: DataPoint.Builder): DataPoint.Builder =
        builder.setTimeInterval(startTimestamp, endTimestamp, TimeUnit.MILLISECONDS)
            .setField(Field.FIELD_BPM, averagePulse)
}

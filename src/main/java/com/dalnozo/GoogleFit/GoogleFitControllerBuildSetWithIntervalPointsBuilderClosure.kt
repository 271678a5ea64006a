/*
 * Builds one Google Fit interval data point per call. Both offsets are shifted by the fixed base
 * timestamp and set as a millisecond interval on a point for the stored source, and the integer
 * value is stored in the given field as a float or an int.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.Field
import java.util.concurrent.TimeUnit

internal class GoogleFitControllerBuildSetWithIntervalPointsBuilderClosure(
    private val source: DataSource,
    private val timestamp: Long,
    private val isFloat: Boolean,
    private val field: Field
) : (Long, Long, Int) -> @JvmSuppressWildcards DataPoint {
    /**
     * With timestamp 10_000, offsets 1_000 and 2_500 produce an interval from 11_000 to 12_500 ms.
     */
    override fun invoke(previousEndTimestamp: Long, currentEndTimestamp: Long, value: Int): DataPoint =
        DataPoint.builder(source)
            .setTimeInterval(
                previousEndTimestamp + timestamp,
                currentEndTimestamp + timestamp,
                TimeUnit.MILLISECONDS
            ).let { intervalPoint ->
                if (isFloat)
                    // With isFloat set, a value of 42 is written as 42.0f; otherwise the same
                    // field receives the integer 42.
                    intervalPoint.setField(field, value.toFloat())
                else
                    intervalPoint.setField(field, value)
            }.build()
}

/*
 * Fills a Google Fit data point builder with one heart-rate reading: the given average pulse in
 * beats per minute, over a start-to-end interval in milliseconds.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.Field
import java.util.concurrent.TimeUnit

internal class GoogleFitControllerExportStatisticOximetryMeasurementPulseClosure(private val startTime: Long, private val endTime: Long, private val averagePulse: Float) : Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        // A null builder throws NullPointerException at the non-null assertion.
        return builder!!.setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS).setField(
            Field.FIELD_BPM, averagePulse);
    }
}

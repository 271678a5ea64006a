package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import kotlin.jvm.internal.Lambda

internal object GoogleFitControllerExportHeartRateMeasurementClosure : Lambda<DataPoint.Builder?>(1), Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        return builder!!;
    }
}

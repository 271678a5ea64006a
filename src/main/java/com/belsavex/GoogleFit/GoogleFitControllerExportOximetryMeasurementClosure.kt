package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields
import kotlin.jvm.internal.Lambda

internal object GoogleFitControllerExportOximetryMeasurementClosure : Lambda<DataPoint.Builder?>(1), Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        return builder!!.setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE, 0f);
    }
}

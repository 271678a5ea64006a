/*
 * Sets the supplemental oxygen flow rate field to zero on the given builder and returns it; a null
 * builder throws NullPointerException.
 */
package com.belsavex.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields

internal object GoogleFitControllerExportOximetryMeasurementClosure : Function1<DataPoint.Builder?, DataPoint.Builder?> {
    override fun invoke(builder: DataPoint.Builder?): DataPoint.Builder {
        return builder!!.setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE, 0f);
    }
}

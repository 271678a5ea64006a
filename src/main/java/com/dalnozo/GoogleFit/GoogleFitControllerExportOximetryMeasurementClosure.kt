/*
 * Adds a supplemental oxygen flow rate of 0f to an oxygen saturation point builder and returns
 * that same builder. It does not set the saturation value itself.
 */
package com.dalnozo.GoogleFit

import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.HealthFields

internal object GoogleFitControllerExportOximetryMeasurementClosure :
    (DataPoint.Builder) -> @JvmSuppressWildcards DataPoint.Builder {
    override fun invoke(builder: DataPoint.Builder): DataPoint.Builder =
        builder.apply {
            // Supplemental oxygen flow rate is always exported as zero.
            setField(HealthFields.FIELD_SUPPLEMENTAL_OXYGEN_FLOW_RATE, 0f)
        }
}

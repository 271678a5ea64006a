package com.belsavex.HealthConnect

import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.meters

internal object HealthConnectControllerGetDistanceRecordsMetersClosure : (Float) -> Length {
    override fun invoke(v: Float) = v.meters
}

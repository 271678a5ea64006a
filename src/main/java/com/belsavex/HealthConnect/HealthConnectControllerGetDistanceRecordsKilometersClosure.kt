package com.belsavex.HealthConnect

import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.kilometers

internal object HealthConnectControllerGetDistanceRecordsKilometersClosure : (Float) -> Length {
    override fun invoke(v: Float) = v.kilometers
}

package com.belsavex.HealthConnect

import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.miles

internal object HealthConnectControllerGetDistanceRecordsMilesClosure : (Float) -> Length {
    override fun invoke(v: Float) = v.miles
}

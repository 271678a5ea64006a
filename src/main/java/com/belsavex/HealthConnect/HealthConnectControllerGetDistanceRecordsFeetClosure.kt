package com.belsavex.HealthConnect

import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.feet

internal object HealthConnectControllerGetDistanceRecordsFeetClosure : (Float) -> Length {
    override fun invoke(v: Float) = v.feet
}

/*
 * Treats a Bluetooth discovery that ends less than a second after it started as a fault and resets
 * Bluetooth through BtMan. A finish with no recorded start is only logged.
 */
package com.dalnozo.bluetooth

import com.belsavex.bluetooth.BtMan
import com.dalnozo.logger.Logger
import java.util.Calendar
import java.util.Date

class BtDiscoveryErrorMonitor {
    private var m_discoveryStartTime: Date? = null

    fun onDiscoveryStart(){
        m_discoveryStartTime = Calendar.getInstance().time
    }

    fun onDiscoveryFinished(){
        val startTime = m_discoveryStartTime
        if(startTime == null) {
            Logger.str("[E] BtServerErrorMonitor:: onClassicDiscoveryStop call without onClassicDiscoveryStart!")
            return
        }

        val stopTime = Calendar.getInstance().time
        val delta = stopTime.time - startTime.time
        // For example, a start at 12.2 s and a finish at 12.9 s give 700 ms, so Bluetooth is
        // reset.
        if (delta < 1000 /*ms*/) {
            Logger.str("BtServerErrorMonitor:: discovery stopped within a second after start. Resetting bt")
            BtMan.ResetBluetooth()
        }

        m_discoveryStartTime = null
    }
}

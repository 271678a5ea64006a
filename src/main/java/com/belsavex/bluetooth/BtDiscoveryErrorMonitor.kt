/*
 * Treats a Bluetooth discovery that ends less than a second after it started as a fault and resets
 * Bluetooth through BtMan. onDiscoveryStart records the time, and onDiscoveryFinished compares
 * against it and then clears it, so each start pairs with one finish.
 */
package com.belsavex.bluetooth

import com.belsavex.logger.Logger
import java.util.Calendar
import java.util.Date

class BtDiscoveryErrorMonitor {
	private var m_discoveryStartTime: Date? = null

	fun onDiscoveryStart() {
		m_discoveryStartTime = Calendar.getInstance().time
	}

	fun onDiscoveryFinished() {
		// A finish without a recorded start is logged and ignored.
		val discoveryStartTime = m_discoveryStartTime ?: run {
			Logger.str("[E] BtServerErrorMonitor:: onClassicDiscoveryStop call without onClassicDiscoveryStart!")
			return
		}

		val now = Calendar.getInstance().time
		val diffInMillis = now.time - discoveryStartTime.time
		// For example, a start at 200 ms and a finish at 900 ms gives 700 ms, which triggers a
		// reset.
		if (diffInMillis < 1000) {
			Logger.str("BtServerErrorMonitor:: discovery stopped within a second after start. Resetting bt")
			BtMan.ResetBluetooth()
		}

		m_discoveryStartTime = null
	}

}

package com.assaabloy.mobilekeys.api.ble.filter

import android.os.SystemClock

/**
 * An ARMA filter that moves its value by [coefficient] of the distance to each new RSSI, and forgets
 * it when the reader was silent for more than [memoryMillis] ms.
 */
class AmnesiacArmaSignalFilter(private val coefficient: Double, private val memoryMillis: Long) : SignalFilter {
    private var value: Double? = null
    private var lastAt = 0L

    override fun filter(rssi: Int): Double {
        val now = SystemClock.elapsedRealtime()
        val last = value
        val next = if (last == null || now - lastAt > memoryMillis) rssi.toDouble() else last + coefficient * (rssi - last)
        value = next
        lastAt = now
        return next
    }
}

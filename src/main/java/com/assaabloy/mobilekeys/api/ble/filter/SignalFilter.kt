package com.assaabloy.mobilekeys.api.ble.filter

/** Smooths the RSSI values (dBm) of one reader. */
fun interface SignalFilter {
    fun filter(rssi: Int): Double
}

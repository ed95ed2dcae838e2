package com.assaabloy.mobilekeys.api.ble

import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter

/** Gives each reader, by its address, the filter that smooths its RSSI. */
fun interface SignalFilterCreator {
    fun createFilter(address: String): SignalFilter
}

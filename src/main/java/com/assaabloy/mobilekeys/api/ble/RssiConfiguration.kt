package com.assaabloy.mobilekeys.api.ble

/** The RSSI levels (dBm) a device profile advertises, in the order they are advertised. */
data class RssiConfiguration(val levels: List<Int>)

package com.assaabloy.mobilekeys.api.ble

/** How much a device's measured RSSI is corrected by, in dBm. */
enum class RssiSensitivity(private val value: Int) {
    NORMAL(0);

    fun value(): Int = value
}

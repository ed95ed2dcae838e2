package com.assaabloy.mobilekeys.api.internal.statistics

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.google.gson.Gson

/**
 * The statistics server's verdict on a device model, as read from its JSON: which features were verified on it
 * (the opening types by name, and NFC) and the name of the RSSI sensitivity it needs.
 */
class ThunderhoofStatistics(private val verified: Map<String, Boolean>, private val rssiSensitivity: String) {
    fun rssiCompensation(): RssiSensitivity = RssiSensitivity.valueOf(rssiSensitivity)

    fun supportsOpeningType(openingType: OpeningType): Boolean = verified[openingType.name] == true

    fun supportsNfc(): Boolean = verified[NFC] == true

    companion object {
        const val NFC = "NFC"

        @JvmStatic
        fun fromJson(json: String?): ThunderhoofStatistics = Gson().fromJson(json, ThunderhoofStatistics::class.java)
    }
}

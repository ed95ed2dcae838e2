package com.assaabloy.mobilekeys.api.ble

/** The RSSI levels (dBm) a device profile advertises, in the order they are advertised. */
data class RssiConfiguration(val levels: List<Int>) {
    /** The level a reader must be heard at for an opening of [type]: the level in the type's place. */
    fun levelFor(type: OpeningType): Int? = levels.getOrNull(type.ordinal)
}

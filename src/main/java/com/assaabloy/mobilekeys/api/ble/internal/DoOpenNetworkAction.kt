package com.assaabloy.mobilekeys.api.ble.internal

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

/** Hands an opening to the network path; with [fallbackToBle], BLE takes over if the network fails. */
fun interface DoOpenNetworkAction {
    fun run(reader: Reader, openingType: OpeningType, fallbackToBle: Boolean)
}

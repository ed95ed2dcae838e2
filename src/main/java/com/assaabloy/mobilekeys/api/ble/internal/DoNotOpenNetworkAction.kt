package com.assaabloy.mobilekeys.api.ble.internal

/** Told that an opening that may only go over the network was refused. */
fun interface DoNotOpenNetworkAction {
    fun run()
}

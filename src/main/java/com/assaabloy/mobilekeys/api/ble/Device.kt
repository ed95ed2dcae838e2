package com.assaabloy.mobilekeys.api.ble

/** A Bluetooth device known by its name and its address. */
open class Device(val name: String?, private val id: String?) {
    fun address(): String? = id
}

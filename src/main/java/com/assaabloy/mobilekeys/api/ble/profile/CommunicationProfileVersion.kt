package com.assaabloy.mobilekeys.api.ble.profile

/** The version of the communication profile a device advertises. */
data class CommunicationProfileVersion(val code: Int)

package com.assaabloy.mobilekeys.api.ble.util

import android.bluetooth.le.AdvertiseCallback

/** Names of the error codes that a failed BLE advertisement reports, for the log. */
object AdvertisementErrorCodeUtils {
    fun asString(errorCode: Int): String = when (errorCode) {
        AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE -> "DATA TOO LARGE"
        AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> "TOO MANY ADVERTISERS"
        AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED -> "ALREADY STARTED"
        AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR -> "INTERNAL ERROR"
        AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> "FEATURE UNSUPPORTED"
        else -> "ERROR $errorCode"
    }
}

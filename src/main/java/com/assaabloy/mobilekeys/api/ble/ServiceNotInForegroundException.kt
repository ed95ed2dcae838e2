package com.assaabloy.mobilekeys.api.ble

/** Scanning was asked for while the app may not start it from where it is. */
class ServiceNotInForegroundException(message: String) : RuntimeException(message)

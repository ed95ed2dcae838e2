package com.assaabloy.mobilekeys.api.ble

/** How a reader is opened over BLE: by coming close, by a motion, or without a gesture. */
enum class OpeningType { PROXIMITY, MOTION, SEAMLESS }

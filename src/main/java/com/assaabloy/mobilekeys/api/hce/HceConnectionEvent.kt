package com.assaabloy.mobilekeys.api.hce

import app.ble.gatt.HceConnection
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType

/** Posted on the event bus when an NFC reader's session opens, closes (with Android's deactivation reason) or reports. */
class HceConnectionEvent(
    val connection: HceConnection,
    val eventType: ReaderConnectionEventType,
    val reason: Int,
    val info: ReaderConnectionInfoType
)

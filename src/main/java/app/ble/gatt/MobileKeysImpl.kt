package app.ble.gatt

import com.assaabloy.mobilekeys.api.MobileKeys

/** The SDK instance; it hands out the sink that the parts report their events to. */
class MobileKeysImpl(val connectionEvents: ConnectionEvents) : MobileKeys

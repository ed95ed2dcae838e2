package app.ble.gatt

/** The SDK instance's side that its own parts use: the event bus, and the throttle that lets one reader session run at a time. */
interface InternalMobileKeys {
    fun eventBus(): EventManager

    fun throttle(): Throttle
}

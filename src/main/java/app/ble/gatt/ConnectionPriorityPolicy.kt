package app.ble.gatt

/** Decides, for this phone, when the GATT connector asks for its connection priority. */
class ConnectionPriorityPolicy {
    /** Once the connection stands: asking while connecting is refused by many Bluetooth stacks. */
    fun evaluate(): BleTimers.PriorityTiming = BleTimers.PriorityTiming.WHEN_CONNECTED
}

package app.ble.gatt

interface ClockProvider {
    fun secureChannel(): SecureChannel
}

/** The name SeosApduReader gives ClockProvider. */
typealias TriggerHandler = ClockProvider

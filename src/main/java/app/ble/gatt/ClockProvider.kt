package app.ble.gatt

interface ClockProvider {
    fun secureChannel(): SecureChannel
}

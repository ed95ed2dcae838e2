package app.ble.gatt

/** The device a BLE session is held with. */
interface BleSession {
    fun address(): String
}

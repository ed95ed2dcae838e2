package app.ble.gatt

/** The GATT client connection to one reader at a time, as the central monitor drives it. */
interface GattSessionManager {
    /** The reader the connection is held with. */
    val device: BleSession?

    /** A session is under way. */
    val isActive: Boolean

    fun connect(device: BleSession, connection: ConnectionHandler): Boolean

    fun disconnect()

    fun close(): Boolean
}

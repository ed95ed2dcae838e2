package app.ble.gatt

/** The data exchanged over a GATT client connection: what to write next and what was received. */
interface ConnectionHandler {
    fun start(session: BleSession): Boolean

    fun release()

    fun hasDataToSend(): Boolean

    fun nextDataToSend(): ByteArray

    fun markReceived()

    fun processData(data: ByteArray)

    fun setMtu(mtu: Int)
}

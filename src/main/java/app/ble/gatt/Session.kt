package app.ble.gatt

/** The GATT server's session with one central: what it writes, and what is notified back. */
interface Session {
    fun isAccepted(info: BleDevice): Boolean

    fun onWriteReceived()

    fun onData(data: ByteArray)

    fun hasDataToSend(): Boolean

    val dataForTransmission: ByteArray

    fun onMtuChanged(mtu: Int)

    fun onDisconnected()
}

package app.ble.gatt

/** How a GATT client connection is opened. */
interface ConnectionOptions {
    fun autoConnect(): Boolean

    /** The transport of the connection (API 23), a BluetoothDevice.TRANSPORT_ value. */
    fun transportFlags(): Int

    /** The PHYs of the connection (API 26), BluetoothDevice.PHY_LE_ mask bits. */
    fun physicalFlags(): Int

    fun shouldNegotiateMtu(): Boolean
}

package app.ble.gatt

/**
 * The reader cache's events (readers in range, a reader that holds a connection among them or not),
 * as the central monitor hears them and hands them on to the connection manager, which also hears
 * of the NFC and Bluetooth state. Each listener overrides what it acts on.
 */
interface ReaderEventHandler : ReaderEventSink {
    override fun onReadersInRange() {}

    override fun onNoReadersInRange() {}

    fun onReaderConnected() {}

    fun onReaderDisconnected() {}

    fun onReaderStateChanged() {}

    fun onSessionEnded() {}

    fun onNfcStateChanged() {}

    fun onBluetoothReady() {}

    fun onStart() {}
}

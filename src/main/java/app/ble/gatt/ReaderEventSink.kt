package app.ble.gatt

/** Told when the first reader comes in range and when the last one has gone. */
interface ReaderEventSink {
    fun onReadersInRange()

    fun onNoReadersInRange()
}

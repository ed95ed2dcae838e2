package app.ble.gatt

/** Told when a reader enters the reader cache, is heard again, and leaves it. */
interface CacheListener {
    fun onReaderAppeared(reader: ScannedReader)

    fun onReaderUpdated(reader: ScannedReader)

    fun onReaderDisappeared(reader: ScannedReader)
}

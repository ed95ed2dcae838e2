package app.ble.gatt

/** Holds the reader cache of the scan that runs, while it runs, and an advertiser. */
class FilterHolder {
    var readerCache: ReaderCache? = null
        private set
    private var advertiser: BleAdvertiserBase? = null

    fun setReaderCache(readerCache: ReaderCache?) {
        this.readerCache = readerCache
    }

    companion object {
        @JvmStatic
        fun readAdvertiser(holder: FilterHolder): BleAdvertiserBase? = holder.advertiser

        @JvmStatic
        fun writeAdvertiser(holder: FilterHolder, advertiser: BleAdvertiserBase?) {
            holder.advertiser = advertiser
        }
    }
}

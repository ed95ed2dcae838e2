package app.ble.gatt

/** One scan result: the reader's address, its RSSI, its raw advertisement and when it was heard (elapsed ms). */
class AdvertisementRecord private constructor(
    private val address: String,
    val rssi: Int,
    private val data: ByteArray,
    val timestamp: Long
) {
    fun address(): String = address

    fun data(): ByteArray = data

    /** Called once the record was handed on; it holds nothing that needs giving back. */
    fun recycle() = Unit

    companion object {
        @JvmStatic
        fun create(address: String, rssi: Int, data: ByteArray, timestamp: Long) =
            AdvertisementRecord(address, rssi, data, timestamp)
    }
}

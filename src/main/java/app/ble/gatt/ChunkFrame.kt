package app.ble.gatt

/**
 * One GATT frame: a header byte holding the type (top three bits) and the index (low five bits:
 * how many frames of the message are still to come), then the payload.
 */
class ChunkFrame(val type: Type, val index: Int, val payload: ByteArray) {

    fun toBytes(): ByteArray = byteArrayOf((type.ordinal shl 5 or (index and 0x1f)).toByte()) + payload

    enum class Type {
        SINGLE, FIRST, MIDDLE, LAST, CHUNK;

        companion object {
            @JvmStatic
            fun fromByte(header: Byte): Type = values()[header.toInt() shr 5 and 7]
        }
    }
}

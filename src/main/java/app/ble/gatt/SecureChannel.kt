package app.ble.gatt

/**
 * Abstraction of a channel that transceives byte payloads.
 */
interface SecureChannel {
    fun isConnected(): Boolean

    fun isOpen(): Boolean

    fun maxLength(): Int

    fun identifier(): String?

    fun lastResponse(): ByteArray?

    fun close()

    fun transceive(payload: ByteArray): ByteArray
}

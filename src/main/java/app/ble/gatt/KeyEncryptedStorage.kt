package app.ble.gatt

/** Encrypts credential chunks and their metadata under a key alias, and decrypts them again. */
interface KeyEncryptedStorage : KeyAliases {
    fun readChunks(encryptedPayload: EncryptedPayload): Array<ByteArray>

    fun decryptPayload(payload: EncryptedPayload): ByteArray

    fun encryptChunks(src: Array<ByteArray>, keyAlias: String?): EncryptedPayload

    fun encryptWithAlias(data: ByteArray, alias: String?): EncryptedPayload

    /** Moves to the alias the next encryption is to use; null where keys have no aliases. */
    fun resolveAliasName(alias: String?): String?

    fun isEncryptionAvailable(): Boolean

    /** The decryption itself, without the reporting that [decryptPayload] adds. */
    fun decryptBytes(payload: EncryptedPayload): ByteArray
}

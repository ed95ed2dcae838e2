package app.ble.gatt

/** An authentication key for setting up a credential, and what kind of key it is. */
interface AkeKeys {
    val bytes: ByteArray
    val descriptor: Descriptor

    /** What kind of key the bytes are. */
    interface Descriptor

    enum class KeyType : Descriptor { UNPROTECTED }
}

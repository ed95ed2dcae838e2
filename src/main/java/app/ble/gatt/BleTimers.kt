package app.ble.gatt

/**
 * The parameters of a reader connection: how it is opened, the connection priority (-1 for none)
 * and the session timeouts in milliseconds.
 */
interface BleTimers : ConnectionOptions {
    val connectionPriority: Int
    val connectionTimeout: Int
    val disconnectionTimeout: Int
    val apduTimeout: Int
    val apduFragmentTimeout: Int
    val eotPayload: ByteArray

    /** When the connector asks for the connection priority. */
    enum class PriorityTiming { WHEN_CONNECTING, WHEN_CONNECTED }
}

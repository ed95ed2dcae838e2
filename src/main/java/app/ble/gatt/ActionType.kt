package app.ble.gatt

/** What the opening triggers decided for a reader that was heard. */
enum class ActionType {
    NONE,
    OPEN_READER,
    OPEN_NETWORK,
    /** Over the network, and over BLE if that fails. */
    OPEN_NETWORK_SECURE
}

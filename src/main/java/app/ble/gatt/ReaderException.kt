package app.ble.gatt

/**
 * Minimal exception type carrying a message.
 */
class ReaderException(message: String) : RuntimeException(message)

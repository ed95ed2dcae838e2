package app.ble.gatt

/** The kind of reader session: a reader over NFC card emulation, over the network, or over BLE. */
enum class ReaderSessionType { READER_SESSION, EXPECTED_MESSAGE, DEFAULT_READER }

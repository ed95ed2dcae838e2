package app.ble.gatt

/** The kind of reader session a [Settings] report describes. */
enum class ErrorCategory { BLE, HCE, NETWORK }

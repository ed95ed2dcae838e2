package app.ble.gatt

/** The kind of reader session a [SessionReport] describes. */
enum class SessionType { BLE, HCE, NETWORK }

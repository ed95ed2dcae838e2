package app.ble.gatt

/** Posted on the event bus when a reader's command failed in the SDK. */
class ReaderErrorEvent(val sessionType: ReaderSessionType, val error: RuntimeException)

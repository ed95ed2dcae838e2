package app.ble.gatt

/** Holds the state of the SDK's open sessions. */
interface OptionsHolder {
    /** Forgets what it holds. */
    fun clear()
}

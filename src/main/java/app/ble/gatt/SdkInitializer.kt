package app.ble.gatt

/** Starts an SDK for the app. */
interface SdkInitializer {
    fun initSdk()
}

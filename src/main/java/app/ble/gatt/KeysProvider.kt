package app.ble.gatt

/** The SDK instance as the holder of the app's keys. */
interface KeysProvider {
    fun getKeyRepository(): KeyRepository
}

/** Where the app's mobile keys are kept. */
interface KeyRepository

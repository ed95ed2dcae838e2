package app.ble.gatt

/** The peripheral-mode advertiser, as the one who runs it sees it. */
interface Advertiser {
    fun startAdvertising(): Boolean

    fun stopAdvertising(): Boolean

    fun isSupported(): Boolean
}

package app.ble.gatt

/** Hears of the radio scan and of the session with a reader; takes each scan result. */
interface ScanEventSink : ScanEventListener {
    fun handleScanResult(scanRecord: AdvertisementRecord)
}

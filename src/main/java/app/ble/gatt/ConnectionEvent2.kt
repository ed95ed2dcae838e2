package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity

/** A reader in the reader cache: what it last advertised, and its last scan result. */
interface ConnectionEvent2 : BleSession {
    val scanRecord: ScanRecord2
    val advertisement: Advertisement

    fun update(scanRecord: ScanRecord2, advertisement: Advertisement, sensitivity: RssiSensitivity)
}

/** What a reader advertises: the advertisement model of the tree. */
typealias Advertisement = DeviceInfo

/** The name the monitor gives the readers of the cache. */
typealias ScannedReader = ConnectionEvent2

package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity

/** A reader in the reader cache: what it last advertised, and its last scan result. */
interface ScannedReader : BleSession {
    val scanRecord: AdvertisementRecord
    val advertisement: Advertisement

    fun update(scanRecord: AdvertisementRecord, advertisement: Advertisement, sensitivity: RssiSensitivity)
}

/** What a reader advertises: the advertisement model of the tree. */
typealias Advertisement = DeviceInfo

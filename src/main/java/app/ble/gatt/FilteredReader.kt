package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter

/** A reader as the cache keeps it: its RSSI is smoothed by its own signal filter. */
class FilteredReader(address: String, localName: String?, advertisement: Advertisement, filter: SignalFilter) :
    Reader(address, localName, advertisement, null, 0) {

    private val tracker = RssiTracker(filter)

    override fun update(scanRecord: AdvertisementRecord, advertisement: Advertisement, sensitivity: RssiSensitivity) {
        super.update(scanRecord, advertisement, sensitivity)
        tracker.recordSample(scanRecord.rssi, scanRecord.timestamp, sensitivity)
        rssi = tracker.smoothedRssi
    }

    /** The reader as the app gets it: what the cache knows of it now. */
    fun metadata(): Reader = Reader(address(), name, advertisement, scanRecord, rssi)
}

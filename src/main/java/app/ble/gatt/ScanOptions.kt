package app.ble.gatt

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity
import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/** What the radio scanner and the reader cache read of the scan configuration. */
interface ScanOptions {
    fun scanMode(): ScanMode

    fun lockServiceCodeUuids(): Map<Int, UuidPair>

    fun scanFilterBuilder(): ScanFilter.Builder?

    fun scanSettings(): ScanSettings?

    /** How often stale readers are looked for, in ms. */
    fun scanCleanupInterval(): Long

    /** How long a reader stays listed after it was last heard, in ms. */
    fun scanTimeout(): Long

    fun rssiSensitivity(): RssiSensitivity

    /** The company id of the manufacturer data that carries a reader's profile. */
    fun defaultAdvertisementVendorData(): Int
}

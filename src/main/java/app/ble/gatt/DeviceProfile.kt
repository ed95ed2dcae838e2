package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.RssiConfiguration
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion

/** What a device advertises about itself: its profile version, its RSSI levels and their bytes. */
interface DeviceProfile {
    val version: CommunicationProfileVersion
    val rssiConfiguration: RssiConfiguration
    val data: ByteArray

    /** A phone holds a session with the device. */
    fun isConnected(): Boolean = false
}

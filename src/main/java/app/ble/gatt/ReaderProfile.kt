package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion

/**
 * The profile a reader advertises in its manufacturer data: the version, a bit per opening type it
 * offers, its flags (bit 0: a phone holds a session, bit 1: it opens over the network, bit 2:
 * enhanced tap), one RSSI level (dBm) per opening type and, with bit 1, its network address.
 */
class ReaderProfile(override val data: ByteArray) : DeviceProfile {
    private val flags: Int
        get() = byte(2)

    override val version: CommunicationProfileVersion
        get() = CommunicationProfileVersion(byte(0))

    val openingTypes: Set<OpeningType>
        get() = OpeningType.values().filter { byte(1) and (1 shl it.ordinal) != 0 }.toSet()

    override val rssiConfiguration: RssiConfiguration
        get() = RssiConfiguration(data.drop(3).take(LEVELS).map { it.toInt() })

    override fun isConnected(): Boolean = flags and 1 != 0

    val isNetworkSupported: Boolean
        get() = flags and 2 != 0

    val isEnhancedTapSupported: Boolean
        get() = flags and 4 != 0

    val networkAddress: String
        get() = if (isNetworkSupported && data.size > 3 + LEVELS) String(data, 3 + LEVELS, data.size - 3 - LEVELS) else ""

    private fun byte(index: Int): Int = if (index < data.size) data[index].toInt() and 0xff else 0

    private companion object {
        const val LEVELS = 4
    }
}

package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion
import java.util.UUID

/**
 * The profile the phone advertises in peripheral mode: its version ([scanMode]), four RSSI levels,
 * its flags and the opening types it offers. The companion derives each channel's GATT UUIDs.
 */
data class BleAdvertisingParams(
    val scanMode: Int,
    val requestDuration: Int,
    val retryDelay: Int,
    val priority: Int,
    val maxRssi: Int,
    val isSecure: Boolean,
    val isAutoConnect: Boolean,
    val isRandom: Boolean,
    val batchSize: Int?,
    val maxRetries: Int?,
    val openingTypes: Set<OpeningType>
) : DeviceProfile {

    override val version: CommunicationProfileVersion
        get() = CommunicationProfileVersion(scanMode)

    override val rssiConfiguration: RssiConfiguration
        get() = RssiConfiguration(listOf(requestDuration, retryDelay, priority, maxRssi))

    /** Version, opening-type bits, flag bits (secure, auto-connect, random), then the RSSI levels. */
    override val data: ByteArray
        get() = byteArrayOf(
            scanMode.toByte(),
            openingTypes.sumOf { 1 shl it.ordinal }.toByte(),
            ((if (isSecure) 1 else 0) or (if (isAutoConnect) 2 else 0) or (if (isRandom) 4 else 0)).toByte()
        ) + rssiConfiguration.levels.map { it.toByte() }

    companion object {
        private const val SERVICE = 0
        private const val CHARACTERISTIC = 1

        fun serviceUuidFor(serialNumber: String, channel: Int): UUID = uuidFor(SERVICE, serialNumber, channel)

        fun characteristicUuidFor(address: String, channel: Int): UUID = uuidFor(CHARACTERISTIC, address, channel)

        private fun uuidFor(kind: Int, text: String, channel: Int): UUID =
            UUID.nameUUIDFromBytes(byteArrayOf(kind.toByte(), channel.toByte()) + text.toByteArray())
    }
}

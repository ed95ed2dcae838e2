package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.RssiConfiguration
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion
import java.util.UUID

/**
 * The profile the phone advertises in peripheral mode: its version ([profileVersion]), four RSSI levels,
 * its flags and the opening types it offers. The companion derives each channel's GATT UUIDs.
 */
data class BleAdvertisingParams(
    val profileVersion: Int,
    val firstRssiLevel: Int,
    val secondRssiLevel: Int,
    val thirdRssiLevel: Int,
    val fourthRssiLevel: Int,
    val isSecure: Boolean,
    val isNetworkSupported: Boolean,
    val isEnhancedTapSupported: Boolean,
    val batchSize: Int?,
    val maxRetries: Int?,
    val openingTypes: Set<OpeningType>
) : DeviceProfile {

    override val version: CommunicationProfileVersion
        get() = CommunicationProfileVersion(profileVersion)

    override val rssiConfiguration: RssiConfiguration
        get() = RssiConfiguration(listOf(firstRssiLevel, secondRssiLevel, thirdRssiLevel, fourthRssiLevel))

    /** Version, opening-type bits, flag bits (secure, network, enhanced tap), then the RSSI levels. */
    override val data: ByteArray
        get() = byteArrayOf(
            profileVersion.toByte(),
            openingTypes.sumOf { 1 shl it.ordinal }.toByte(),
            ((if (isSecure) 1 else 0) or (if (isNetworkSupported) 2 else 0) or (if (isEnhancedTapSupported) 4 else 0)).toByte()
        ) + rssiConfiguration.levels.map { it.toByte() }

    companion object {
        private const val SERVICE = 0
        private const val CHARACTERISTIC = 1
        private const val ADVERTISED = 2
        private const val BEACON = 3

        fun serviceUuidFor(serialNumber: String, channel: Int): UUID = uuidFor(SERVICE, serialNumber, channel)

        fun characteristicUuidFor(address: String, channel: Int): UUID = uuidFor(CHARACTERISTIC, address, channel)

        /** The service UUID that a channel is advertised under. */
        fun addressToUuid(address: String, channel: Int): UUID = uuidFor(ADVERTISED, address, channel)

        /** The UUID of a channel's timed beacon. */
        fun tokenToUuid(token: String?, channel: Int): UUID = uuidFor(BEACON, token.orEmpty(), channel)

        /** Legacy manufacturer data, small enough to go beside a 128-bit UUID: opening-type bits, RSSI level. */
        fun deriveBytes(openingTypes: Set<OpeningType>, rssi: Int): ByteArray =
            byteArrayOf(openingTypes.sumOf { 1 shl it.ordinal }.toByte(), rssi.toByte())

        /**
         * Scan-response manufacturer data: opening-type bits, flag bits (enabled, secure, legacy,
         * retry), the four RSSI levels, scan duration and batch size.
         */
        fun buildPayload(
            openingTypes: Set<OpeningType>, rssi: Int, rssi2: Int, rssi3: Int, rssi4: Int, isEnabled: Boolean,
            isSecure: Boolean, isLegacy: Boolean, isRetryEnabled: Boolean, scanDuration: Int, batchSize: Int
        ): ByteArray = byteArrayOf(
            openingTypes.sumOf { 1 shl it.ordinal }.toByte(),
            listOf(isEnabled, isSecure, isLegacy, isRetryEnabled).withIndex().sumOf { if (it.value) 1 shl it.index else 0 }.toByte()
        ) + listOf(rssi, rssi2, rssi3, rssi4, scanDuration, batchSize).map { it.toByte() }

        private fun uuidFor(kind: Int, text: String, channel: Int): UUID =
            UUID.nameUUIDFromBytes(byteArrayOf(kind.toByte(), channel.toByte()) + text.toByteArray())
    }
}

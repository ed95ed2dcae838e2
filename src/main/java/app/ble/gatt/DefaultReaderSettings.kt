/*
 * Supplies a fixed set of reader connection, advertising, RSSI and timer values, serving both the
 * ConnectionSettings and BleTimers interfaces from one object. Nearly every property returns a
 * companion constant, so repeated reads give the same result. Only channels comes from the
 * constructor, and three string properties are rebuilt through StringDecoder on each access.
 * createDefaultProfile packs the same RSSI thresholds and opening types into a DeviceInfo, and
 * since no state changes after construction, members can be called in any order.
 */
package app.ble.gatt

import android.bluetooth.le.AdvertiseSettings
import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.util.UUID

/**
 * channels hands back this exact list, so whatever list the caller passes is what every reader of
 * channels sees.
 */
class DefaultReaderSettings(
    private val advertisingChannels: List<Int>
) : ConnectionSettings, BleTimers {

    /**
     * timeoutMillis is a stored field, unlike the getter-based timers further down, and it is
     * fixed at 1000.
     */
    override val timeoutMillis:       Long  = 1000
    override val isTimedBeaconEnabled: Boolean = false
    override val deviceName:          String? = null

    // Encoded strings, decoded on every access
    override val address:             String
        get() = StringDecoder.decryptWithKey(
            "",
            (StringKeySource.key() xor 0x9cbc94b5.toInt()).toChar(),
            (StringKeySource.key() xor 0x9cbc9490.toInt()).toChar(),
            (StringKeySource.key() xor 0x9cbc946d.toInt()).toChar()
        )
    /**
     * As with address, each character comes from XORing a key-supplier result with a fixed
     * constant and converting it to Char, and decoding reruns on every read with nothing cached.
     */
    override val descriptorUuid:      String
        get() = StringDecoder.decryptWithKey(
            "",
            (StringKeyProvider.key() xor 0x55f0d5aa).toChar(),
            (StringKeySupplier.key() xor 0xf5012996.toInt()).toChar(),
            (StringKeyHolder.key() xor 0xeaac60b).toChar()
        )
    /**
     * serialNumber uses the same per-access decoding, so each read pays the decode cost again.
     */
    override val serialNumber:    String
        get() = StringDecoder.decryptWithKey(
            "",
            (StringKeyProvider.key() xor 0x55f0d519).toChar(),
            (StringKeySource.key() xor 0x9cbc944b.toInt()).toChar(),
            (StringKeySource.key() xor 0x9cbc946f.toInt()).toChar()
        )


    override val channels:                List<Int>   get() = advertisingChannels
    override val manufacturerId:          Int         get() = DEFAULT_MANUFACTURER_ID
    override val isLegacy:                Boolean     get() = DEFAULT_LEGACY
    override val isEnabled:                Boolean     get() = DEFAULT_ENABLED
    override val isRetryEnabled:           Boolean     get() = DEFAULT_RETRY_ENABLED
    override val isSecure:                 Boolean     get() = DEFAULT_SECURE
    /**
     * The platform AdvertiseSettings constants are used directly, so these values can go straight
     * into an advertise settings builder.
     */
    override val txPowerLevel:             Int         get() = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM
    override val advertiseMode:            Int         get() = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
    override val connectionPriority:               Int         get() = 0
    override val token:            String?     get() = null
    override val beaconMajorMinor:  String?     get() = null


    override val scanDuration:         Int    get() = DEFAULT_SCAN_DURATION
    override val batchSize:              Int    get() = DEFAULT_BATCH_SIZE
    override val thirdRssiLevel:           Int    get() = DEFAULT_THIRD_RSSI_LEVEL
    override val secondRssiLevel:          Int    get() = DEFAULT_SECOND_RSSI_LEVEL
    override val openingTypes:         Set<OpeningType>
        get() = DEFAULT_OPENING_TYPES
    override val fourthRssiLevel:          Int    get() = DEFAULT_FOURTH_RSSI_LEVEL
    override val firstRssiLevel:           Int    get() = DEFAULT_FIRST_RSSI_LEVEL

    override val connectionTimeout:        Int     get() = DEFAULT_CONN_TIMEOUT_MS
    override val disconnectionTimeout:     Int     get() = DEFAULT_DISCONN_TIMEOUT_MS
    override val apduTimeout:              Int     get() = DEFAULT_ENDING_TIMEOUT_MS
    override val apduFragmentTimeout:       Int     get() = DEFAULT_FRAGMENT_TIMEOUT_MS
    override val eotPayload:               ByteArray get() = EMPTY_PAYLOAD
    /**
     * Both flag methods return 0, so no transport or physical flag bits are set.
     */
    override fun transportFlags():         Int     = 0
    override fun physicalFlags():          Int     = 0

    override fun shouldNegotiateMtu():Boolean {  return true    }

    override fun autoConnect() = false

    companion object {
        const val DEFAULT_SCAN_DURATION    = 0
        const val DEFAULT_BATCH_SIZE       = 0
        const val DEFAULT_MANUFACTURER_ID  = 302
        /**
         * RSSI thresholds run from -39 (first) down to -75 (fourth); second and third are both
         * -65, so those two levels coincide.
         */
        const val DEFAULT_THIRD_RSSI_LEVEL = -65
        const val DEFAULT_SECOND_RSSI_LEVEL = -65
        const val DEFAULT_FOURTH_RSSI_LEVEL = -75
        const val DEFAULT_FIRST_RSSI_LEVEL = -39
        const val DEFAULT_LEGACY           = true
        const val DEFAULT_ENABLED          = false
        const val DEFAULT_RETRY_ENABLED    = false
        const val DEFAULT_SECURE           = true

        /**
         * Per the _MS names these are milliseconds: 2000 for connecting, 5000 for disconnecting,
         * 500 per APDU and 100 per fragment.
         */
        const val DEFAULT_CONN_TIMEOUT_MS      = 2_000
        const val DEFAULT_DISCONN_TIMEOUT_MS    = 5_000
        const val DEFAULT_ENDING_TIMEOUT_MS      = 500
        const val DEFAULT_FRAGMENT_TIMEOUT_MS  = 100

        /**
         * One zero-length array is shared by every eotPayload read, which is harmless because an
         * empty array has no contents to alter.
         */
        private val EMPTY_PAYLOAD = byteArrayOf()

        /**
         * A plain val rather than const because a Set cannot be a compile-time constant; both
         * openingTypes and createDefaultProfile read it.
         */
        val DEFAULT_OPENING_TYPES: Set<OpeningType> = setOf(OpeningType.PROXIMITY)
    }

    /**
     * The RSSI and opening-type arguments reuse the companion constants, so editing those
     * constants changes both the getters and this profile.
     */
    fun createDefaultProfile(): DeviceInfo {
        val params = BleAdvertisingParams(
            profileVersion  = 1,
            firstRssiLevel  = DEFAULT_FIRST_RSSI_LEVEL,
            secondRssiLevel = DEFAULT_SECOND_RSSI_LEVEL,
            thirdRssiLevel  = DEFAULT_THIRD_RSSI_LEVEL,
            fourthRssiLevel = DEFAULT_FOURTH_RSSI_LEVEL,
            isSecure        = false,
            isNetworkSupported = false,
            isEnhancedTapSupported = false,
            batchSize       = null,
            maxRetries      = null,
            openingTypes    = DEFAULT_OPENING_TYPES
        )

        // A new random UUID is drawn on each call, so two profiles built here never share an
        // identifier.
        return DeviceInfo(
            UUID.randomUUID(),
            params,
            "",
            0
        )
    }

}

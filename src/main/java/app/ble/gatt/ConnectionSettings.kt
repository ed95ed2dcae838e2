/*
 * Read-only values that configure a connection: timing, scan and advertising parameters, four RSSI
 * levels, identifiers such as address and serial number, and the allowed opening types. Only
 * deviceName, beaconMajorMinor and token may be null.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.OpeningType

interface ConnectionSettings {
    val timeoutMillis: Long
    val isTimedBeaconEnabled: Boolean
    val deviceName: String?
    val address: String
    val channels: List<Int>
    val manufacturerId: Int
    val isLegacy: Boolean
    val isRetryEnabled: Boolean
    val isSecure: Boolean
    val isEnabled: Boolean
    val fourthRssiLevel: Int
    val thirdRssiLevel: Int
    val secondRssiLevel: Int
    val connectionTimeout: Int
    val firstRssiLevel: Int
    val scanDuration: Int
    val batchSize: Int
    val advertiseMode: Int
    val txPowerLevel: Int
    val beaconMajorMinor: String?
    val token: String?
    val serialNumber: String
    val descriptorUuid: String
    val openingTypes: Set<OpeningType>
}

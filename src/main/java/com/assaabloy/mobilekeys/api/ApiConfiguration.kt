package com.assaabloy.mobilekeys.api

import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters

/**
 * How an app describes itself to the SDK and its endpoint server, what it adds to the SDK's analytics events, and how
 * it reaches its readers: their lock services (by lock service code), NFC and network parameters (0: no socket timeout).
 */
class ApiConfiguration(
    private val applicationId: String,
    private val applicationDescription: String,
    private val appIdForNotification: String? = null,
    private val eventParameters: EventParameters = object : EventParameters { override fun customEventValue(): Int? = null },
    private val lockServiceCodeUuids: Map<Int, UuidPair> = emptyMap(),
    private val nfcParameters: NfcParameters = NfcParameters(),
    private val networkParameters: NetworkParameters = NetworkParameters(0, 0)
) {
    fun applicationId(): String = applicationId

    fun applicationDescription(): String = applicationDescription

    fun appIdForNotification(): String? = appIdForNotification

    fun eventParameters(): EventParameters = eventParameters

    fun lockServiceCodeUuids(): Map<Int, UuidPair> = lockServiceCodeUuids

    fun nfcParameters(): NfcParameters = nfcParameters

    fun networkParameters(): NetworkParameters = networkParameters
}

package com.assaabloy.mobilekeys.api.network

/** Socket timeouts for network readers, in milliseconds. */
class NetworkParameters(private val packetTimeout: Int, private val connectionTimeout: Int) {
    fun packetTimeout(): Int = packetTimeout

    fun connectionTimeout(): Int = connectionTimeout
}

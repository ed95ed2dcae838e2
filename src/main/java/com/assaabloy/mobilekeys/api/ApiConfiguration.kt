package com.assaabloy.mobilekeys.api

/** How an app describes itself to the SDK and its endpoint server. */
class ApiConfiguration(
    private val applicationId: String,
    private val applicationDescription: String,
    private val appIdForNotification: String? = null
) {
    fun applicationId(): String = applicationId

    fun applicationDescription(): String = applicationDescription

    fun appIdForNotification(): String? = appIdForNotification
}

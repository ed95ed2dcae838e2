package com.assaabloy.mobilekeys.api

/** How an app describes itself to the SDK and its endpoint server, and what it adds to the SDK's analytics events. */
class ApiConfiguration(
    private val applicationId: String,
    private val applicationDescription: String,
    private val appIdForNotification: String? = null,
    private val eventParameters: EventParameters = object : EventParameters { override fun customEventValue(): Int? = null }
) {
    fun applicationId(): String = applicationId

    fun applicationDescription(): String = applicationDescription

    fun appIdForNotification(): String? = appIdForNotification

    fun eventParameters(): EventParameters = eventParameters
}

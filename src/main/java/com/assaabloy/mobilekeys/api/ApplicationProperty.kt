package com.assaabloy.mobilekeys.api

/** A value of the app's own that the SDK reports to the endpoint server. */
class ApplicationProperty(private val key: Key, private val value: String) {
    enum class Key { PUSH_ID }

    fun key(): Key = key

    fun value(): String = value
}

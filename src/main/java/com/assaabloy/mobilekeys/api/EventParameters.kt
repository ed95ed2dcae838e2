package com.assaabloy.mobilekeys.api

/** What an app adds to the SDK's analytics events. */
interface EventParameters {
    /** A value of the app's own that is sent with every event, or null for none. */
    fun customEventValue(): Int?
}

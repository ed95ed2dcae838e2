package com.assaabloy.mobilekeys.api

/** Receives the events posted on the SDK event bus for the classes it is registered for. */
interface EventReceiver {
    fun onEvent(event: Any)
}

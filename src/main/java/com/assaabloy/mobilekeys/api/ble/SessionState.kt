package com.assaabloy.mobilekeys.api.ble

/** The state of a BLE session with a reader, from opening the connection to closing it. */
enum class SessionState {
    CLOSED,
    CONNECTING,
    CONNECTED,
    DISCOVERING,
    DISCOVERED,
    REQUESTING_MTU_UPDATE,
    MTU_UPDATED,
    REQUEST_CONNECTION_PRIORITY,
    SUBSCRIBING,
    SUBSCRIBED,
    UNSUBSCRIBED,
    TRANSMIT,
    RECEIVE,
    DISCONNECTING,
    DISCONNECTED,
    TIMEOUT;

    /** The session has ended. */
    fun isFinal(): Boolean = this == CLOSED || this == DISCONNECTED || this == TIMEOUT

    /** A connection lost before any data went over it may be tried again. */
    fun canReconnect(): Boolean = this in CONNECTING..SUBSCRIBING
}

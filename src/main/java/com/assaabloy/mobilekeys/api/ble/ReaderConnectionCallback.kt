/*
 * Registers for ConnectionEvent on the SDK event bus and turns each event into the listener call
 * for its type.
 */
package com.assaabloy.mobilekeys.api.ble

import android.content.Context
import app.ble.gatt.ConnectionEvent
import app.ble.gatt.ListenerEventReceiver

/** Hands the reader openings posted on the SDK event bus to the app's [ReaderConnectionListener]. */
class ReaderConnectionCallback(context: Context) : ListenerEventReceiver<ReaderConnectionListener>(
    context, ConnectionEvent::class.java, EventReceivedCallback { listener, event ->
        val connectionEvent = event as ConnectionEvent
        when (connectionEvent.type) {
            // The !! throws NullPointerException when an OPENED event has no opening type. The
            // FAILED branch passes its opening type through as given, null included.
            ConnectionEvent.Type.OPENED -> listener.onReaderConnectionOpened(connectionEvent.reader, connectionEvent.openingType!!)
            ConnectionEvent.Type.CLOSED -> listener.onReaderConnectionClosed(connectionEvent.reader, connectionEvent.result!!)
            ConnectionEvent.Type.FAILED ->
                listener.onReaderConnectionFailed(connectionEvent.reader, connectionEvent.openingType, connectionEvent.status!!)
        }
    })

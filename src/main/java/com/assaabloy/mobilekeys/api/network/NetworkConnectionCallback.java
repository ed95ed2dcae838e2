/*
 * Turns NetworkConnectionEvent objects into calls on a registered NetworkConnectionListener. A
 * listener is attached with registerReceiver and detached with unregisterReceiver, and each event
 * passed to onEvent is routed to the handler given to the superclass constructor.
 */
package com.assaabloy.mobilekeys.api.network;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import app.ble.gatt.ListenerEventReceiver;

public class NetworkConnectionCallback extends ListenerEventReceiver<NetworkConnectionListener> {

    public NetworkConnectionCallback(final Context context) {

        super(context, NetworkConnectionEvent.class, (listener, event) -> {
            // The cast throws ClassCastException if an object of another type reaches this
            // handler.
            final NetworkConnectionEvent connectionEvent = (NetworkConnectionEvent) event;
            // Event types not listed here fall through the switch without calling the listener.
            switch (connectionEvent.getEventType()) {
                case SESSION_OPEN:
                    listener.onNetworkSessionOpened(connectionEvent.getIdentifier());
                    break;
                case SESSION_CLOSE:
                    listener.onNetworkSessionClosed(connectionEvent.getIdentifier());
                    break;
                case EVENT_DATA:
                    listener.onNetworkSessionInfo(connectionEvent.getIdentifier(), connectionEvent.getInfo());
                    break;
            }
        });
    }

    @Override
    public void registerReceiver(final NetworkConnectionListener networkConnectionListener) {
        super.registerReceiver(networkConnectionListener);
    }

    @Override
    public void unregisterReceiver() {
        super.unregisterReceiver();
    }

    @Override
    public void onEvent(@NotNull final Object eventObject) {
        super.onEvent(eventObject);
    }
}

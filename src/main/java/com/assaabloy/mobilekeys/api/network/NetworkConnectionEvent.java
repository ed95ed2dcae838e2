/*
 * An immutable record of one network reader session event, tagged with the session identifier. The
 * constructor is private, so the three factories are the only way to build one, and they fix which
 * info goes with which type. They line up with the three callbacks of NetworkConnectionListener.
 */
package com.assaabloy.mobilekeys.api.network;

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/** An event of a network reader session, posted on the SDK event bus. */
public final class NetworkConnectionEvent {
    public enum EventType { SESSION_OPEN, SESSION_CLOSE, EVENT_DATA }

    private final EventType eventType;
    private final String identifier;
    private final ReaderConnectionInfoType info;

    private NetworkConnectionEvent(EventType eventType, String identifier, ReaderConnectionInfoType info) {
        this.eventType = eventType;
        this.identifier = identifier;
        this.info = info;
    }

    /**
     * Open and close events carry INFO_NO_INFO; only connectionInfo, as EVENT_DATA, carries a
     * caller's info.
     */
    public static NetworkConnectionEvent connectionOpened(String identifier) {
        return new NetworkConnectionEvent(EventType.SESSION_OPEN, identifier, ReaderConnectionInfoType.INFO_NO_INFO);
    }

    public static NetworkConnectionEvent connectionClosed(String identifier) {
        return new NetworkConnectionEvent(EventType.SESSION_CLOSE, identifier, ReaderConnectionInfoType.INFO_NO_INFO);
    }

    public static NetworkConnectionEvent connectionInfo(String identifier, ReaderConnectionInfoType info) {
        return new NetworkConnectionEvent(EventType.EVENT_DATA, identifier, info);
    }

    public EventType getEventType() {
        return eventType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public ReaderConnectionInfoType getInfo() {
        return info;
    }
}

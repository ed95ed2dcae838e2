package com.assaabloy.mobilekeys.api;

/** What happened to a reader connection. */
public enum ReaderConnectionEventType {
    OPENED, CLOSED, INFO
}

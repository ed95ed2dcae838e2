package com.assaabloy.mobilekeys.api;

/** What a reader reported during a connection. */
public enum ReaderConnectionInfoType {
    INFO_NO_INFO
}

package com.assaabloy.mobilekeys.api.network;

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType;

/** Told when a network reader session opens, closes or reports information. */
public interface NetworkConnectionListener {
    void onNetworkSessionOpened(String identifier);

    void onNetworkSessionClosed(String identifier);

    void onNetworkSessionInfo(String identifier, ReaderConnectionInfoType info);
}

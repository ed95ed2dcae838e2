package com.assaabloy.mobilekeys.api.ble;

/** Decides how readers are opened: over BLE, the network or both, and hears how each session ended. */
public interface OpeningTrigger {
    enum ConnectionMode { BLE_ONLY, NETWORK_ONLY, BLE_AND_NETWORK }

    /** Whether a reader that can be opened over the network should be. */
    interface NetworkCondition {
        boolean shoudlUseNetwork(Reader reader);
    }

    ConnectionMode getConnectionMode();

    NetworkCondition getNetworkCondition();

    boolean failedNetworkShouldFallbackToBle();

    void sessionFinished(String readerAddress, OpeningStatus status, OpeningType openingType);
}

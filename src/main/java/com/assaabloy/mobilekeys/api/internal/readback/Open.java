package com.assaabloy.mobilekeys.api.internal.readback;

/** Opens a readback session with the server (sent as JSON; the field names are the wire names). */
public class Open {
    private final String deviceId;
    private final String accessToken;

    public Open(String deviceId, String accessToken) {
        this.deviceId = deviceId;
        this.accessToken = accessToken;
    }
}

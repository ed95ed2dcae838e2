package com.assaabloy.mobilekeys.api.internal.readback;

import java.util.List;

/** A readback session's APDUs, hex, either way (JSON; the field names are the wire names). */
public class Apdus {
    private final String sessionId;
    private final List<String> readbackApdus;

    public Apdus(String sessionId, List<String> readbackApdus) {
        this.sessionId = sessionId;
        this.readbackApdus = readbackApdus;
    }

    public String getSessionId() {
        return sessionId;
    }

    public List<String> getReadbackApdus() {
        return readbackApdus;
    }
}

package com.assaabloy.mobilekeys.api;

import app.ble.gatt.Asn1SeosHeader;

/**
 * What the secure element tells of this endpoint. Its reader (EndpointInfoLoader) and the parts that
 * read its values (endpoint update) are not in the build yet; they bring its other members.
 */
public class EndpointInfo {
    private final Asn1SeosHeader header;

    public EndpointInfo(Asn1SeosHeader header) {
        this.header = header;
    }

    /** The endpoint is set up once the server wrote its header (serial number, environment) to the secure element. */
    public boolean isPersonalized() {
        return header.isPresent();
    }
}

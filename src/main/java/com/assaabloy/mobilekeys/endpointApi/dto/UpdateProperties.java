package com.assaabloy.mobilekeys.endpointApi.dto;

import java.util.Map;

/** The body of an endpoint-properties update; sent as JSON. */
public class UpdateProperties {
    private Map<EndpointApiProperty, String> properties;

    public UpdateProperties withProperties(Map<EndpointApiProperty, String> properties) {
        this.properties = properties;
        return this;
    }
}

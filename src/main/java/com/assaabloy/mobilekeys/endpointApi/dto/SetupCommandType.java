package com.assaabloy.mobilekeys.endpointApi.dto;

/** The kinds of setup command, as the server names them. */
public enum SetupCommandType {
    PERSONALIZE, CDM, POLL, AKE
}

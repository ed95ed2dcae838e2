package com.assaabloy.mobilekeys.endpointApi.dto;

/** Setup command: run the key exchange (AKE) with the server. */
public class AkeCommand extends SetupCommand {
}

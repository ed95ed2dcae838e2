package com.assaabloy.mobilekeys.endpointApi.dto;

/** Setup command: personalize the endpoint. */
public class Personalize extends SetupCommand {
}

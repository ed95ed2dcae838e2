package com.assaabloy.mobilekeys.endpointApi.dto;

/** Setup command: run a card-management session with the server. */
public class RunCdmSession extends SetupCommand {
}

package com.assaabloy.mobilekeys.endpointApi.dto;

/** Setup command: ask the server again for the next command. */
public class PollForMoreData extends SetupCommand {
}

package com.assaabloy.mobilekeys.endpointApi.dto;

/** A command the endpoint server sends while it sets an endpoint up; read from JSON. */
public abstract class SetupCommand {
}

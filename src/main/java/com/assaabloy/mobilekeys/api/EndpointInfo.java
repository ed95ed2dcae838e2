package com.assaabloy.mobilekeys.api;

/**
 * What the secure element tells of this endpoint. Its reader (EndpointInfoLoader) and the parts that
 * read its values (endpoint update) are not in the build yet; they bring its members.
 */
public class EndpointInfo {
}

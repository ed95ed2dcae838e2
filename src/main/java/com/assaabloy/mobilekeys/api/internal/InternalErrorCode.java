/*
 * Names the kind of an SDK failure. Every ApiException carries one, read back through
 * getErrorCode.
 */
package com.assaabloy.mobilekeys.api.internal;

/** The SDK's internal error codes. */
public enum InternalErrorCode {
    API_SESSION_CLOSED,
    DATA_STORAGE_DECRYPTION_FAILED,
    DATA_STORAGE_ENCRYPTION_FAILED,
    ENDPOINT_ERROR,
    INTERNAL_ERROR,
    SDK_BUSY,
    SECURE_ELEMENT_ERROR,
    SERVER_COMMUNICATION_FAILED,
    UNKNOWN_ERROR,
    UNKNOWN_INVITATION_CODE
}

package com.assaabloy.mobilekeys.api;

/** A step of the SDK's storage migration that failed. */
public class MigrationException extends RuntimeException {
    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}

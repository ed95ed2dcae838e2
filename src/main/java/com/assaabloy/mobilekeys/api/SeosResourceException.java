package com.assaabloy.mobilekeys.api;

import java.io.IOException;

/** A {@link SeosResource} failed to open, read or write. */
public class SeosResourceException extends IOException {
    public SeosResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.assaabloy.seos.access.util;

/** A command to the Seos applet could not be sent or its answer not read. */
public class SeosException extends RuntimeException {
    public SeosException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.util;

/** A command to the Seos applet could not be sent or its answer not read. */
public class SeosException extends RuntimeException {
    public SeosException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access;

/** A session could not be established. */
public class SessionException extends Exception {
    public SessionException(String message) {
        super(message);
    }

    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}

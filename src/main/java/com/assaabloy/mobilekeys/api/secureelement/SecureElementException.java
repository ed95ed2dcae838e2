/*
 * An unchecked failure of a secure element request, with a message and, through the second
 * constructor, its cause.
 */
package com.assaabloy.mobilekeys.api.secureelement;

/** The secure element failed a request. */
public class SecureElementException extends RuntimeException {
    public SecureElementException(String message) {
        super(message);
    }

    public SecureElementException(String message, Throwable cause) {
        super(message, cause);
    }
}

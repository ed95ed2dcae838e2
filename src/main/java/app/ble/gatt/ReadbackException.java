/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package app.ble.gatt;

public class ReadbackException extends RuntimeException {

    public ReadbackException(String message) {
        super(message);
    }
}

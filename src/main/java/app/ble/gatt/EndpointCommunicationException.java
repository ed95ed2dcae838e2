/*
 * Checked exception for endpoint communication failures, optionally keeping the underlying cause
 * for chaining.
 */
package app.ble.gatt;

public class EndpointCommunicationException extends Exception {

    public EndpointCommunicationException(String message) {
        super(message);
    }

    public EndpointCommunicationException(String message, Throwable cause) {
        super(message, cause);
    }
}

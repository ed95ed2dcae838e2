package app.ble.gatt;

/** The readback server answered with an error. */
public class ReadbackResponseException extends ReadbackException {
    public ReadbackResponseException(String message) {
        super(message);
    }
}

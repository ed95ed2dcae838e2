package app.ble.gatt;

/** The receiving side of a card channel. */
public interface ResponseReader {
}

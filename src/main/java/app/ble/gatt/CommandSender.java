package app.ble.gatt;

/** The sending side of a card channel. */
public interface CommandSender {
}

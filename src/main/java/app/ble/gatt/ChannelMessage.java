package app.ble.gatt;

/** A message that a message channel writes and reads. */
public interface ChannelMessage {
}

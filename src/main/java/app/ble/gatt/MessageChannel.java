/*
 * Writes and reads ChannelMessage objects through a single channel.
 */
package app.ble.gatt;

public interface MessageChannel {

    void write(ChannelMessage message);

    ChannelMessage read();

}

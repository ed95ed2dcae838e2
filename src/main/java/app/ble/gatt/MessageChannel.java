package app.ble.gatt;

public interface MessageChannel {

    void write(BitWriter bitWriter);

    BitWriter read();

}

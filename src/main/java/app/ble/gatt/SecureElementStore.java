package app.ble.gatt;

public interface SecureElementStore {

    ChunkBuffer load();

    boolean save(byte[][] pages);

    void reset();
}

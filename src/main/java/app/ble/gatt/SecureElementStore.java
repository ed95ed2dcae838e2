package app.ble.gatt;

/** Keeps the secure element's file-system pages between connections; save returns true when they changed. */
public interface SecureElementStore {

    ChunkBuffer load();

    boolean save(byte[][] pages);

    void reset();
}

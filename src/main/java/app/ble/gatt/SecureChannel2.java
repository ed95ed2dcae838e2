package app.ble.gatt;

public interface SecureChannel2 {

    ChunkBuffer getCredentials();

    boolean verify(byte[][] initResponse);

    void reset();
}

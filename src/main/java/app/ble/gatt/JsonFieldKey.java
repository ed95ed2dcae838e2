package app.ble.gatt;

/** A JSON field; its toString() is the key it is written under. */
public interface JsonFieldKey {
}

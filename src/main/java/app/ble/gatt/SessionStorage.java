package app.ble.gatt;

/** Where an endpoint session keeps its state; nothing in the build reads it yet. */
public interface SessionStorage {
}

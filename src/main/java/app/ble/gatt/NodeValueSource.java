package app.ble.gatt;

/** Hands out the int that each node takes once, when it is built. */
public interface NodeValueSource {
    int nextValue();
}

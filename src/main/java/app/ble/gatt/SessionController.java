package app.ble.gatt;

/** What runs an endpoint session; nothing in the build calls it yet. */
public interface SessionController {
}

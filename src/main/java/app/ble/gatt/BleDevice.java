/*
 * Adds a connected flag to the library Device; it starts false and only changes when a caller sets
 * it.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.ble.Device;

public class BleDevice extends Device {

    private boolean connected;

    public BleDevice(String name, String id) {
        super(name, id);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}

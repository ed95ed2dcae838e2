package app.ble.gatt;

/** Whether the SDK has enabled host card emulation on this device. */
public class HceFlag {

    public static boolean enabled = false;

    private HceFlag() {
    }

    public static void enable() {
        enabled = true;
    }
}

package app.ble.gatt;

public class HceFlag {

    public static boolean enabled = false;

    private HceFlag() {
    }

    public static void enable() {
        enabled = true;
    }
}

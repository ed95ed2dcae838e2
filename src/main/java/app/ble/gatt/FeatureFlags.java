package app.ble.gatt;

public class FeatureFlags {

    public static boolean enabled = false;

    private FeatureFlags() {
    }

    public static void enable() {
        enabled = true;
    }
}

package app.ble.gatt;

/** The four session timers: connection (A), disconnection (B), APDU (C) and APDU fragment (D). */
public final class Levels {
    public static final Levels KEY_A = new Levels("KEY_A");
    public static final Levels KEY_B = new Levels("KEY_B");
    public static final Levels KEY_C = new Levels("KEY_C");
    public static final Levels KEY_D = new Levels("KEY_D");

    public final String name;

    private Levels(String name) {
        this.name = name;
    }
}

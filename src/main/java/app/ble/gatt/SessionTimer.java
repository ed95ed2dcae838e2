package app.ble.gatt;

/** The four session timers: connection (A), disconnection (B), APDU (C) and APDU fragment (D). */
public final class SessionTimer {
    public static final SessionTimer KEY_A = new SessionTimer("KEY_A");
    public static final SessionTimer KEY_B = new SessionTimer("KEY_B");
    public static final SessionTimer KEY_C = new SessionTimer("KEY_C");
    public static final SessionTimer KEY_D = new SessionTimer("KEY_D");

    public final String name;

    private SessionTimer(String name) {
        this.name = name;
    }
}

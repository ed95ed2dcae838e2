package app.ble.gatt;

/** Device facts and the settings the SDK keeps on the device. */
public interface DeviceFacts {
    String getOsVersion();
    String getFixedTag();
    boolean isBleSupported();
    boolean hasHceFeature();
    String getAppVersionName();
    String getManufacturer();
    String getModel();
    String getSimOperator();
    void setStoredTime(long currentTimeMillis);
    long getStoredTime();
    String getDefaultTag();
    boolean isEnabled();
    boolean isNfcEnabled();
    boolean isHceAllowed();
    String getStoredString();
    long getLongFor(String key);
    void putLongFor(String key, long value);
    String getCachedString();
    void enableHceIfAvailable();
    void setStoredString(String value);
    void setCachedString(String value);
    String getLastSession();
    String createStoredUuid();
    boolean isEnabledFlag();
    void setEnabledFlag(boolean enabled);
    long getElapsedTime();
    /** The device's OS version, or null when unknown. */
    String osVersion();
    /** Whether the device is at Android 6, where the endpoint's keys move to the Android keystore. */
    boolean isAndroid6OrLater();
    /** Where the endpoint session's state is kept. */
    SessionStorage getState();
}

package app.ble.gatt;

/** Device facts and the settings the SDK keeps on the device. */
public interface SeosReaderApi {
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
}

package app.ble.gatt;

/**
 * Where an endpoint session keeps its state: the device facts and values it reports to the endpoint server,
 * the salt of its update URL, the checksum of the last properties sent, and when an endpoint was last updated.
 */
public interface SessionStorage extends DeviceFacts {
    String getPushProvider();
    String getOpenMobileApi();
    boolean isRootDetected();
    String getMobileSdkVersion();
    String getAccessToken();

    String getSalt();
    long getChecksum();
    void setChecksum(long checksum);
    void recordUpdate(String seosId, long timeMillis);
}

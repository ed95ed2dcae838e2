/*
 * Declares what a BLE connection reports and accepts: device name and address, scan and connection
 * flags, GATT service, characteristic and descriptor UUIDs, a timeout, payload hex, a label,
 * values and lengths kept per key, and availability.
 */
package app.ble.gatt;

public interface ConnectionListener {
    String getDeviceName();
    String getDeviceAddress();
    boolean isScanning();
    boolean isConnected();
    String getServiceUuid();
    String getCharacteristicUuid();
    String getDescriptorUuid();
    String getStatusText();
    void setTimeoutMillis(long timeoutMillis);
    long getTimeoutMillis();
    String getPayloadHex();
    void reset();
    boolean hasPendingWrite();
    boolean isEnabled();
    boolean isReady();
    void setLabel(String label);
    String getLabel();
    long getLengthFor(String key);
    void storeValue(String key, long length);
    String getValue();
    void setValue(String value);
    String getHint();
    String getSource();
    boolean isAvailable();
    void setAvailable(boolean available);
    long getRetryCount();
}

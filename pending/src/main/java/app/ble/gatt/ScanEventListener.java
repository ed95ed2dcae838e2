package app.ble.gatt;

public interface ScanEventListener {

    void onScanStarted();

    void onScanError(int errorCode);

    void onAdvertisement(byte[] rawData);

    void onScanResponse(byte[] rawData);

    void onManufacturerData(byte[] rawData);

    void onDeviceFound(DiscoveredDevice device, long timestamp);

}

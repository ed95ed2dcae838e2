package app.ble.gatt;

public interface ScanEventListener {

    void onScanStarted();

    void onScanError(int errorCode);

    void onAdvertisement(byte[] rawData);

    void onScanResponse(byte[] rawData);

    void onManufacturerData(byte[] rawData);

    void onDeviceFound(Levels device, long timestamp);

}

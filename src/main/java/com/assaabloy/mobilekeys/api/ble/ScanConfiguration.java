package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.Collections;
import java.util.Map;

import app.ble.gatt.BleTimers;
import app.ble.gatt.DefaultReaderSettings;
import app.ble.gatt.ModeListenerHolder;
import app.ble.gatt.ScanOptions;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

/**
 * How the SDK scans for readers and opens them: the Bluetooth mode (its listener hears when it
 * changes), the readers' lock service UUIDs, the root opening trigger, the connection and scanning
 * parameters, and the scan's timings.
 */
public class ScanConfiguration extends ModeListenerHolder implements ScanOptions {
    private BluetoothMode bluetoothMode;
    private final Map<Integer, UuidPair> lockServiceCodeUuids;
    private final OpeningTriggerMediator rootOpeningTrigger;
    private final BleTimers readerConnectionParams = new DefaultReaderSettings(Collections.emptyList());
    private final ReaderScanningParams readerScanningParams = new ReaderScanningParams();
    private final boolean allowBackgroundScanning;

    public ScanConfiguration(BluetoothMode bluetoothMode, Map<Integer, UuidPair> lockServiceCodeUuids,
                             OpeningTriggerMediator rootOpeningTrigger, boolean allowBackgroundScanning) {
        this.bluetoothMode = bluetoothMode;
        this.lockServiceCodeUuids = lockServiceCodeUuids;
        this.rootOpeningTrigger = rootOpeningTrigger;
        this.allowBackgroundScanning = allowBackgroundScanning;
    }

    public BluetoothMode bluetoothMode() {
        return bluetoothMode;
    }

    /** Changes the Bluetooth mode; the listener hears of a change. */
    public void setBluetoothMode(BluetoothMode mode) {
        BluetoothMode old = bluetoothMode;
        bluetoothMode = mode;
        notifyModeChanged(old, mode);
    }

    /** The scan that listened to this configuration has stopped: its listener no longer hears of it. */
    public void stopScan() {
        clearListener();
    }

    public boolean allowBackgroundScanning() {
        return allowBackgroundScanning;
    }

    public OpeningTriggerMediator getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    public BleTimers getReaderConnectionParams() {
        return readerConnectionParams;
    }

    public ReaderScanningParams getReaderScanningParams() {
        return readerScanningParams;
    }

    /** The radio scan stops while a reader is being opened. */
    public boolean connectingToReaderStopsScanning() {
        return true;
    }

    @Override
    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        return lockServiceCodeUuids;
    }

    @Override
    public ScanMode scanMode() {
        return ScanMode.OPTIMIZE_POWER_CONSUMPTION;
    }

    @Override
    public ScanFilter.Builder scanFilterBuilder() {
        return null;
    }

    @Override
    public ScanSettings scanSettings() {
        return null;
    }

    @Override
    public long scanCleanupInterval() {
        return 1000;
    }

    @Override
    public long scanTimeout() {
        return 10000;
    }

    @Override
    public RssiSensitivity rssiSensitivity() {
        return RssiSensitivity.NORMAL;
    }

    /** Readers advertise their profile under the company id the phone advertises under in peripheral mode. */
    @Override
    public int defaultAdvertisementVendorData() {
        return DefaultReaderSettings.DEFAULT_MANUFACTURER_ID;
    }
}

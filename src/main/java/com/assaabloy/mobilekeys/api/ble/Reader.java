/*
 * Holds one scanned reader and refreshes it from each new advertisement through update. The
 * opening types, RSSI levels, network support and address, and enhanced tap support are read from
 * the advertisement's profile on each call, so they follow the latest update. The address and name
 * are fixed at construction.
 */
package com.assaabloy.mobilekeys.api.ble;

import java.util.Set;

import app.ble.gatt.AdvertisementRecord;
import app.ble.gatt.ScannedReader;
import app.ble.gatt.DeviceInfo;
import app.ble.gatt.ReaderProfile;

/** A reader the scan has heard: its address and name, the profile it advertises and its RSSI (dBm). */
public class Reader implements ScannedReader {
    private final String address;
    private final String name;
    private DeviceInfo advertisement;
    private AdvertisementRecord scanRecord;
    private int rssi;

    public Reader(String address, String name, DeviceInfo advertisement, AdvertisementRecord scanRecord, int rssi) {
        this.address = address;
        this.name = name;
        this.advertisement = advertisement;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    @Override
    public String address() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public DeviceInfo getAdvertisement() {
        return advertisement;
    }

    @Override
    public AdvertisementRecord getScanRecord() {
        return scanRecord;
    }

    @Override
    public void update(AdvertisementRecord scanRecord, DeviceInfo advertisement, RssiSensitivity sensitivity) {
        this.scanRecord = scanRecord;
        this.advertisement = advertisement;
        // Stores the corrected value. For example, a record RSSI of -70 with a sensitivity value
        // of 5 gives -65, which getRssi and toString then report.
        this.rssi = scanRecord.getRssi() + sensitivity.value();
    }

    private ReaderProfile profile() {
        // Casts the advertisement's profile to ReaderProfile. A profile of any other type makes
        // each profile getter below throw ClassCastException.
        return (ReaderProfile) advertisement.getProfile();
    }

    public Set<OpeningType> getOpeningTypes() {
        return profile().getOpeningTypes();
    }

    public RssiConfiguration getRssiConfiguration() {
        return profile().getRssiConfiguration();
    }

    public boolean isNetworkSupported() {
        return profile().isNetworkSupported();
    }

    public String networkAddress() {
        return profile().getNetworkAddress();
    }

    public boolean isEnhancedTapSupported() {
        return profile().isEnhancedTapSupported();
    }

    @Override
    public String toString() {
        return address + " " + name + " " + rssi + " dBm";
    }
}

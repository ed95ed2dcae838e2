package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;

/** How the scan treats what it hears of readers: the filter that smooths each reader's RSSI. */
public class ReaderScanningParams {
    private final SignalFilterCreator signalFilterCreator;

    public ReaderScanningParams(SignalFilterCreator signalFilterCreator) {
        this.signalFilterCreator = signalFilterCreator;
    }

    public ReaderScanningParams() {
        this(address -> new AmnesiacArmaSignalFilter(0.6, 2000));
    }

    public SignalFilterCreator getSignalFilterCreator() {
        return signalFilterCreator;
    }
}

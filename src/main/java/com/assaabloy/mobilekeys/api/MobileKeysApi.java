package com.assaabloy.mobilekeys.api;

import android.content.Context;

import java.util.Arrays;

import app.ble.gatt.AnalyticsTracker;
import app.ble.gatt.AppInfo;
import app.ble.gatt.AppSettings;
import app.ble.gatt.DeviceSettings;
import app.ble.gatt.EventFilterStore;
import app.ble.gatt.MobileKeysImpl;
import app.ble.gatt.PassThroughProcessor;
import app.ble.gatt.ServerTimeSync;

/** Where an app starts: it initializes the SDK once and then reaches it through here. */
public final class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    /** Builds the SDK for this app; its analytics events carry the app's event parameters. */
    public synchronized void initialize(Context context, EventParameters eventParameters) {
        Context app = context.getApplicationContext();
        String appName = AppInfo.getAppName(app);
        mobileKeys = new MobileKeysImpl(new AnalyticsTracker(app, new DeviceSettings(app), new AppSettings(app), appName,
                eventParameters, Arrays.asList(new ServerTimeSync(), new EventFilterStore(app, appName), new PassThroughProcessor())));
    }

    public boolean isInitialized() {
        return mobileKeys != null;
    }

    public MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}

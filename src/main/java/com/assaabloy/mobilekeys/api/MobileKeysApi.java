package com.assaabloy.mobilekeys.api;

import android.content.Context;

import java.util.Arrays;

import app.ble.gatt.AnalyticsTracker;
import app.ble.gatt.AppInfo;
import app.ble.gatt.AppSettings;
import app.ble.gatt.DefaultMigrationFactory;
import app.ble.gatt.ConnectionEvents;
import app.ble.gatt.ConnectionFactory;
import app.ble.gatt.EventManager;
import app.ble.gatt.DeviceSettings;
import app.ble.gatt.EventFilterStore;
import app.ble.gatt.MobileKeysImpl;
import app.ble.gatt.PassThroughProcessor;
import app.ble.gatt.ReaderControllerImpl;
import app.ble.gatt.ReaderNetworkController;
import app.ble.gatt.DeviceFacts;
import app.ble.gatt.ServerTimeSync;
import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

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

    /**
     * Builds the SDK for this app, once: the device settings, the analytics sink with the configuration's event
     * parameters, the storage migration, then the parts in {@link #start}. A second call keeps what the first built.
     */
    public synchronized void initialize(Context context, ApiConfiguration configuration) {
        if (isInitialized()) {
            return;
        }
        Context app = context.getApplicationContext();
        String appName = AppInfo.getAppName(app);
        DeviceSettings settings = new DeviceSettings(app);
        AnalyticsTracker events = new AnalyticsTracker(app, settings, new AppSettings(app), appName, configuration.eventParameters(),
                Arrays.asList(new ServerTimeSync(), new EventFilterStore(app, appName), new PassThroughProcessor()));
        new DefaultMigrationFactory(app, events).storageMigration().execute();
        start(app, configuration, settings, events);
    }

    /**
     * The SDK's parts: the instance over its secure element with the stored keys, and the reader controller with a
     * central-mode scan for the configuration's lock services, its NFC parameters and its network readers.
     */
    void start(Context app, ApiConfiguration configuration, DeviceFacts settings, ConnectionEvents events) {
        ScanConfiguration scanConfiguration = new ScanConfiguration(BluetoothMode.CENTRAL, configuration.lockServiceCodeUuids(),
                new OpeningTriggerMediator(), true);
        readerConnectionController = new ReaderControllerImpl(app, scanConfiguration, configuration.nfcParameters(),
                new ReaderNetworkController(configuration.networkParameters(), EventManager.getInstance(app)));
        mobileKeys = new MobileKeysImpl(events, new ConnectionFactory(app).createConnection(events), settings);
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

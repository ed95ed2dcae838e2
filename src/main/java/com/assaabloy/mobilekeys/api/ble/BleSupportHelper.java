package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/** Tells whether the device can do Bluetooth Low Energy. */
public final class BleSupportHelper {
    private BleSupportHelper() {
    }

    public static boolean supportsBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** True when the device does BLE and its Bluetooth adapter is on. */
    public static boolean isBleEnabled(Context context) {
        return supportsBle(context) && context.getSystemService(BluetoothManager.class).getAdapter().isEnabled();
    }

    /** True when the Bluetooth adapter is on and, where {@code requireLe}, the device does BLE. */
    public static boolean isBleEnabled(Context context, boolean requireLe) {
        return requireLe ? isBleEnabled(context) : context.getSystemService(BluetoothManager.class).getAdapter().isEnabled();
    }
}

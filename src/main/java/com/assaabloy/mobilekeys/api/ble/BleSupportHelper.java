package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Tells whether the device can do Bluetooth Low Energy. */
public final class BleSupportHelper {
    private BleSupportHelper() {
    }

    public static boolean supportsBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** True when the app may scan for and connect to readers: BLUETOOTH_SCAN and BLUETOOTH_CONNECT from Android 12, location before. */
    public static boolean hasBlePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return granted(context, Manifest.permission.BLUETOOTH_SCAN) && granted(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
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

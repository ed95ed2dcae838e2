package com.assaabloy.mobilekeys.api.ble

/** How the phone meets readers over BLE: it scans for them, it is scanned for, or both. */
enum class BluetoothMode(val central: Boolean, val peripheral: Boolean) {
    CENTRAL(true, false),
    PERIPHERAL(false, true),
    DUAL(true, true)
}

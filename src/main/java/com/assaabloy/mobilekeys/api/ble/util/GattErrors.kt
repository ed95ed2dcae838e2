/*
 * Turns the integer codes that Android's Bluetooth callbacks report into short text for the log.
 * Each function matches the known constants and falls back to a prefix plus the raw number, so
 * state 9 gives "STATE 9".
 */
package com.assaabloy.mobilekeys.api.ble.util

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile

/** Names of GATT connection states, statuses and priorities, for the log. */
object GattErrors {
    fun connectionStateToString(state: Int): String = when (state) {
        BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
        BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
        BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
        BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
        else -> "STATE $state"
    }

    /**
     * Three connection statuses get their own names here. Any other status goes on to
     * gattStatusToMessage, so status 99 gives "GATT STATUS 99".
     */
    fun gattConnectionStatusToMessage(status: Int): String = when (status) {
        BluetoothGatt.GATT_SUCCESS -> "SUCCESS"
        8 -> "CONNECTION TIMEOUT"
        19 -> "TERMINATED BY PEER"
        22 -> "TERMINATED LOCALLY"
        else -> gattStatusToMessage(status)
    }

    fun gattStatusToMessage(status: Int): String =
        if (status == BluetoothGatt.GATT_SUCCESS) "SUCCESS" else "GATT STATUS $status"

    fun connectionPriorityToString(priority: Int): String = when (priority) {
        BluetoothGatt.CONNECTION_PRIORITY_BALANCED -> "BALANCED"
        BluetoothGatt.CONNECTION_PRIORITY_HIGH -> "HIGH"
        BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER -> "LOW POWER"
        else -> "PRIORITY $priority"
    }
}

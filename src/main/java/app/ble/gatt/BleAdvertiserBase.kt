package app.ble.gatt

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Base of the peripheral-mode advertiser: its context and settings, the Bluetooth manager, and the
 * [state] that the start, failure and stop hooks keep.
 */
abstract class BleAdvertiserBase(
    queue: RunnableQueue,
    val context: Context,
    val connectionSettings: ConnectionSettings,
    private val state: AdvertiserState
) : Advertiser {

    val bluetoothManager: BluetoothManager
        get() = context.getSystemService(BluetoothManager::class.java)!!

    /** Connectable or timed advertising runs. */
    val isAdvertisingActive: Boolean
        get() = synchronized(state) { state.connectable || state.timed }

    fun restartAdvertising() {
        stopAdvertising()
        startAdvertising()
    }

    fun onTimedStarted() = synchronized(state) { state.timed = true }

    fun onTimedFailed() = synchronized(state) { state.timed = false }

    fun onTimedStopped() = synchronized(state) { state.timed = false }

    fun onConnectableStarted() = synchronized(state) { state.connectable = true }

    fun onConnectableFailed() = synchronized(state) { state.connectable = false }

    fun onConnectableStopped() = synchronized(state) { state.connectable = false }
}

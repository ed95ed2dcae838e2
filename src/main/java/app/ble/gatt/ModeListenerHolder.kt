/*
 * Holds at most one ModeListener and forwards event and mode-change notifications to it. When no
 * listener is set, notifications are silently dropped.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.BluetoothMode

open class ModeListenerHolder {

    interface ModeListener {
        fun onEvent() {}
        fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode)
    }

    private var listener: ModeListener? = null

    /**
     * Replaces any listener set earlier.
     */
    fun setListener(listener: ModeListener) {
        this.listener = listener
    }

    fun clearListener() {
        this.listener = null
    }

    fun notifyEvent() {
        listener?.onEvent()
    }

    fun notifyModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        listener?.onModeChanged(oldMode, newMode)
    }
}

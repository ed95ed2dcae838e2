package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.SessionState

/** What the GATT server reports to, and asks of, the one who runs it. */
interface GattServerListener {
    fun onServerStarted()

    fun onServerStopped()

    fun isDeviceAllowed(address: String): Boolean

    fun createSession(info: BleDevice): Session?

    fun onStateChanged(state: SessionState)

    fun onSessionClosed(info: BleDevice, state: SessionState)
}

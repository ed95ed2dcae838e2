/*
 * Supplies the platform Bluetooth GATT calls that GattConnector builds on: opening the client
 * connection, optionally starting MTU negotiation, requesting a connection priority and handing a
 * negotiated MTU to the current connection.
 */
package app.ble.gatt

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base, client gatt connector implementation.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
open class BaseConnector(
    context: Context,
    options: RunnableQueue,
    services: Map<Int, UuidPair>,
    listener: SessionStateListener,
    timers: BleTimers,
    priorityTiming: BleTimers.PriorityTiming
) :
    GattConnector(
        context,
        options,
        services,
        listener,
        timers,
        priorityTiming
    ) {
    private val log: Logger = LoggerFactory.getLogger(BaseConnector::class.java)!!
    override fun connectGatt(device: BluetoothDevice, callback: GattClientCallback): BluetoothGatt? {
        // Uses the three-argument connectGatt overload, so the autoConnect choice comes only from
        // the connection options.
        return device.connectGatt(getContext(), connectionOptions().autoConnect(), callback)
    }

    override fun shouldSubscribe(gatt: BluetoothGatt): Boolean {
        // Returns true only when negotiation is enabled and requestMtu accepts the request; the
        // state is set to REQUESTING_MTU_UPDATE even if that request is refused.
        if (connectionOptions().shouldNegotiateMtu()) {
            state = SessionState.REQUESTING_MTU_UPDATE
            return gatt.requestMtu(MAX_MTU)
        }
        return false
    }

    override fun requestConnectionPriority(gatt: BluetoothGatt, priority: Int) {
        // -1 means no priority change was requested
        if (priority == -1) {
            return
        }
        GattErrors.connectionPriorityToString(priority)
        // The state is set before the request, whether or not the request succeeds.
        state = SessionState.REQUEST_CONNECTION_PRIORITY
        gatt.requestConnectionPriority(priority)
    }

    override fun applyMtu(mtu: Int) {
        // When there is no connection, the MTU is dropped.
        connection?.setMtu(mtu)
    }
}

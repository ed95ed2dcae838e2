/*
 * Opens the reader's GATT connection through the connectGatt overload that also takes a transport,
 * which Android offers from API 23 on. The auto-connect flag and the transport both come from the
 * connection options, and everything else is inherited from BaseConnector.
 */
package app.ble.gatt

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

@TargetApi(Build.VERSION_CODES.M)
open class GattConnectorM(context: Context,
                          dispatcher: RunnableQueue,
                          uuidMap: Map<Int, UuidPair>,
                          connectionListener: SessionStateListener,
                          timers: BleTimers,
                          priorityTiming: BleTimers.PriorityTiming) : 
    BaseConnector(
            context,
            dispatcher,
            uuidMap,
            connectionListener,
            timers,
            priorityTiming) {
            
    /**
     * Used to connect to the actual hardware GATT.
     */
    override fun connectGatt(device: BluetoothDevice, callback: GattClientCallback): BluetoothGatt? {
        // The callback given here receives every event of the new connection, and getContext()
        // supplies the context the connection is opened with.
        return device.connectGatt(
                getContext(),
                connectionOptions().autoConnect(),
                callback,
                connectionOptions().transportFlags()
        )
    }
}

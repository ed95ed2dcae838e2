package app.ble.gatt

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

@TargetApi(Build.VERSION_CODES.M)
open class GattConnector2(context: Context,
                          connectionOptions: RunnableQueue,
                          uuidMap: Map<Int, UuidPair>,
                          connectionListener: SessionStateListener,
                          stateHandler: BleTimers,
                          timerVerdict: BleTimers.Verdict) : 
    BaseConnector(
            context,
            connectionOptions,
            uuidMap,
            connectionListener,
            stateHandler,
            timerVerdict) {
            
    /**
     * Used to connect to the actual hardware GATT.
     */
    override fun connectGatt(device: BluetoothDevice, callback: GattSessionStep): BluetoothGatt? {
        return device.connectGatt(
                getContext2(),
                connectionOptions().autoConnect(),
                callback,
                connectionOptions().transportFlags()
        )
    }
}

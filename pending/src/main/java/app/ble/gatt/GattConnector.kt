package app.ble.gatt

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/** Connects with the transport and PHY flags, which need API 26. */
@TargetApi(Build.VERSION_CODES.O)
class GattConnector(
    context: Context,
    connectionOptions: ConnectionOptions,
    communicationServices: Map<Int, UuidPair>,
    connectionListener: ConnectionListener,
    serviceRegistry: ServiceRegistry,
    verdict: ServiceRegistry.Verdict
) : BaseGattConnector(
    context,
    connectionOptions,
    communicationServices,
    connectionListener,
    serviceRegistry,
    verdict
) {
    override fun connectGatt(device: BluetoothDevice, gattCallback: GattCallbackAdapter): BluetoothGatt? {
        return device.connectGatt(
            context(),
            connectionOptions().autoConnect(),
            gattCallback,
            connectionOptions().transportFlags(),
            connectionOptions().physicalFlags()
        )
    }
}

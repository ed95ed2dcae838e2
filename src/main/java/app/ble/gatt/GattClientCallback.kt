package app.ble.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * The BluetoothGattCallback of one connection. It posts each event onto the dispatcher, where the
 * connector handles it; a GattException raised there goes back to the connector as a failure.
 */
class GattClientCallback(
    private val dispatcher: RunnableQueue,
    private val connector: BaseGattConnector
) : BluetoothGattCallback() {

    private fun post(gatt: BluetoothGatt, step: () -> Unit) {
        dispatcher.post {
            try {
                step()
            } catch (e: GattException) {
                connector.onGattFailure(gatt, e)
            }
        }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
        post(gatt) { connector.onConnectionStateChange(gatt, status, newState) }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) =
        post(gatt) { connector.onServicesDiscovered(gatt, status) }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
        post(gatt) { connector.onMtuChanged(gatt, mtu, status) }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
        post(gatt) { connector.onDescriptorWritten(gatt) }

    // a frame went out: send the next one, as after the subscription
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        post(gatt) { connector.onDescriptorWritten(gatt) }

    @Deprecated("Deprecated in Java")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value
        post(gatt) { connector.onDataReceived(gatt, value) }
    }
}

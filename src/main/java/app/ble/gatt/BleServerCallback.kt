package app.ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import java.lang.ref.WeakReference
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Handles all BLE GATT Server callbacks for a device.
 *
 * Responsibilities:
 * - Dispatch connection events into [BleGattServer]
 * - Manage characteristic writes
 * - Manage descriptor (notify) changes
 * - Forward notification results
 *
 * @param queue [RunnableQueue] used for posting actions safely; held weakly
 * @param handler central GATT handler communicating with the wider system
 * @param onServiceListener optional callback when a new service is added
 */
class BleServerCallback(
    queue: RunnableQueue,
    private val handler: BleGattServer,
    private val onServiceListener: ((Int, BluetoothGattService) -> Unit)? = null
) : GattServerLogger() {
    private val log: Logger = LoggerFactory.getLogger(BleServerCallback::class.java)!!

    private val runQueue = WeakReference(queue)
    private var uartServer: BluetoothGattServer? = null

    /**
     * Registers the GATT server instance.
     */
    fun setGattServer(server: BluetoothGattServer) {
        uartServer = server
    }

    /**
     * Sends a GATT response back to the remote central if possible.
     */
    private fun sendGattResponse(device: BluetoothDevice, requestId: Int, value: ByteArray) {
        uartServer?.sendResponse(
            device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value
        )
    }

    // ----------------------------- Callbacks -----------------------------

    override fun onConnectionStateChange(
        device: BluetoothDevice,
        status: Int,
        newState: Int
    ) {
        super.onConnectionStateChange(device, status, newState)

        runQueue.get()?.post {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    handler.onDeviceConnected(device)
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    handler.onDeviceDisconnected(device)
                }
            }
        }
    }

    /**
     * Triggered when the device requests enabling/disabling notifications.
     */
    override fun onDescriptorWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray
    ) {
        super.onDescriptorWriteRequest(
            device, requestId, descriptor, preparedWrite, responseNeeded, offset, value
        )

        when {
            /** Notifications enabled */
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(value) -> {
                runQueue.get()?.post {
                    handler.onSubscribed(device, descriptor)
                    handler.onDataSent(device)
                }
            }

            /** Notifications disabled */
            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE.contentEquals(value) -> {
                runQueue.get()?.post { handler.onUnsubscribed(device) }
            }
        }

        if (responseNeeded) {
            descriptor.value = value
            sendGattResponse(device, requestId, value)
        }
    }

    /**
     * Handles characteristic write request from a central device.
     */
    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray
    ) {
        super.onCharacteristicWriteRequest(
            device, requestId, characteristic, preparedWrite, responseNeeded, offset, value
        )

        runQueue.get()?.post { handler.onDataReceived(device, value) }

        if (responseNeeded) {
            sendGattResponse(device, requestId, value)
        }
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        runQueue.get()?.post {
            handler.onMtuChanged(device, mtu)
        }
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        super.onNotificationSent(device, status)

        runQueue.get()?.post {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handler.onDataSent(device)
            }
        }
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        super.onServiceAdded(status, service)
        onServiceListener?.invoke(status, service)
    }
}

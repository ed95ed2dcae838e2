/*
 * Logs every GATT server callback it overrides at debug level and does nothing else, so subclasses
 * can reuse it and override only the events they handle. Status codes are turned into readable
 * text through GattErrors, and written byte values are hex-encoded through HexUtils.
 */
package app.ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService

import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.common.tools.HexUtils

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Bluetooth GATT server callback implementation
 */
open class GattServerLogger : BluetoothGattServerCallback() {

	/**
	 * The logger is tied to GattServerLogger's class, so output from any subclass is still logged
	 * under this class name. The !! turns a null platform return into an exception as soon as the
	 * object is built.
	 */
	private val logger: Logger = LoggerFactory.getLogger(GattServerLogger::class.java)!!

	/**
	 * Unlike the other status callbacks, the status here goes through
	 * gattConnectionStatusToMessage, and newState is named by connectionStateToString.
	 */
	override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
		logger.debug("Device ${device.address} connection state change - ${GattErrors.connectionStateToString(newState)}: ${GattErrors.gattConnectionStatusToMessage(status)}")
	}

	override fun onServiceAdded(status: Int, service: BluetoothGattService) {
		logger.debug("Service added: ${GattErrors.gattStatusToMessage(status)}")
	}

	override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
		logger.debug("onCharacteristicReadRequest: device: $device id: $requestId offset: $offset char: $characteristic")
	}

	/**
	 * The payload is logged as hex together with its offset and prepared flag, so the parts of a
	 * prepared write can be matched by request id.
	 */
	override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
		logger.debug("onCharacteristicWriteRequest: device: $device id: $requestId char: $characteristic prepared: $preparedWrite response-needed: $responseNeeded offset: $offset value: ${HexUtils.toHex(value)}")
	}

	/**
	 * Only the status is logged here; the device is left out.
	 */
	override fun onNotificationSent(device: BluetoothDevice, status: Int) {
		logger.debug("onNotificationSent: status: ${GattErrors.gattStatusToMessage(status)}")
	}

	override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
		logger.debug("onDescriptorReadRequest: device: $device id: $requestId offset: $offset desc: $descriptor")
	}

	override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor, preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray) {
		logger.debug("onDescriptorWriteRequest: device: $device id: $requestId desc: $descriptor prepared: $preparedWrite response-needed: $responseNeeded offset: $offset value: ${HexUtils.toHex(value)}")
	}

	override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
		logger.debug("onExecuteWrite: device: $device reqId: $requestId execute: $execute")
	}

}

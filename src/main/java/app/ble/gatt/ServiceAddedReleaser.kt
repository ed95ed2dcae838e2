package app.ble.gatt

import android.bluetooth.BluetoothGattService

import java.util.concurrent.Semaphore

/**
 * Callback for releasing semaphore when service has been added.
 */
class ServiceAddedReleaser(private val semaphore: Semaphore) : (Int, BluetoothGattService) -> Unit {

	override fun invoke(status: Int, service: BluetoothGattService) {
		onServiceAdded(status, service)
	}

	fun onServiceAdded(status: Int, service: BluetoothGattService) {
		semaphore.release()
	}

}

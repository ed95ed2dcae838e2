/*
 * Receives a GATT connection together with the GattException for its failure.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;

public interface GattCallback {

    void onGattFailure(BluetoothGatt gatt, GattException exception);

}

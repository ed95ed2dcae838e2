package app.ble.gatt;

import android.bluetooth.BluetoothGatt;

public interface GattCallback {

    void onGattStateChanged(BluetoothGatt gatt, GattException exception);

}

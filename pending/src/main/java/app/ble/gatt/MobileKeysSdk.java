package app.ble.gatt;

public interface MobileKeysSdk {
   ErrorListener getErrorListener();
}

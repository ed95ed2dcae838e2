/*
 * Contract exposing the ConnectionEvents instance that receives errors.
 */
package app.ble.gatt;

public interface MobileKeysSdk {
   ConnectionEvents getErrorListener();
}

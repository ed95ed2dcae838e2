/*
 * Single-method callback: a piece of work run by calling execute.
 */
package app.ble.gatt;

public interface OfflineAction {

    void execute();
}

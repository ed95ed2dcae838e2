/*
 * SessionTimeouts implements this to receive its timers' TaskSpecs.
 */
package app.ble.gatt;

public interface TimerCallback<TCallbackObject> {
    public void accept(TCallbackObject data);
}

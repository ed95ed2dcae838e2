package app.ble.gatt;

public interface AdvertiserLifecycle<TCallbackObject> {
    public void accept(TCallbackObject data);
}

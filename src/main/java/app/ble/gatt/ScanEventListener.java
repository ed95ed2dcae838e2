/*
 * Notified when a scan starts or fails, when fragments are sent and received, when a transaction
 * ends with its payload, and when a session times out.
 */
package app.ble.gatt;

public interface ScanEventListener {

    void onScanStarted();

    void onScanError(int errorCode);

    void onEndOfTransaction(byte[] payload);

    void onFragmentReceived(byte[] fragment);

    void onFragmentSent(byte[] fragment);

    void onSessionTimeout(SessionTimer timer, long delay);

}

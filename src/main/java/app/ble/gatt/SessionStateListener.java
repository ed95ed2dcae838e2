/*
 * Decides with a boolean whether to accept a session, given the current session count, and is told
 * of state changes and closed sessions.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.ble.SessionState;

public interface SessionStateListener {

    boolean onSessionRequest(BleSession session, int currentSessionCount);

    void onSessionStateChanged(SessionState state);

    void onDeviceStateChanged(BleSession session, SessionState state);

    void onSessionClosed(BleSession session, SessionState state);

}

/*
 * Records one BLE session's timeline for analytics: its creation time, the connect and close
 * times, fragment counts each way, and a list of text events. The status starts as
 * BLUETOOTH_COMMUNICATION_FAILED. It keeps that value unless an EOT message, a timeout or
 * onClose(status) replaces it, so a session that ends without any of these reports a communication
 * failure.
 */
package com.assaabloy.mobilekeys.api.ble

import app.ble.gatt.EotMessage
import app.ble.gatt.SessionTimer

/** What happened in one BLE session with a reader, for the SDK's analytics: times, fragments, events and the status. */
class BleSessionReport(val action: OpeningTriggerAction) {
    val startTime = System.currentTimeMillis()
    /**
     * Stays 0 when the session never connected.
     */
    var connectTime = 0L
        private set
    var endTime = 0L
        private set
    var fragmentsSent = 0
        private set
    var fragmentsReceived = 0
        private set
    val events = mutableListOf<String>()
    private var status = OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED

    fun onConnect(sessionCount: Int) {
        connectTime = System.currentTimeMillis()
        logEvent("connected $sessionCount")
    }

    fun logEvent(event: String) {
        events += event
    }

    fun onDisconnect(state: SessionState) = logEvent("disconnected ${state.name}")

    fun onEotReceived(message: EotMessage) {
        // Overwrites any earlier status, including TIMED_OUT from a timeout.
        status = message.status()
    }

    fun onTimeout(timer: SessionTimer) {
        status = OpeningStatus.TIMED_OUT
        logEvent("timeout ${timer.name}")
    }

    fun fragmentReceived(fragment: ByteArray) {
        // Only counts the fragment; its bytes are not stored.
        fragmentsReceived++
    }

    fun sendingFragment(fragment: ByteArray) {
        fragmentsSent++
    }

    fun onClose() {
        endTime = System.currentTimeMillis()
    }

    /**
     * Sets the status before stamping endTime, so the report holds this status at close.
     */
    fun onClose(status: OpeningStatus) {
        this.status = status
        onClose()
    }

    fun getOpeningStatus(): OpeningStatus = status
}

package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.BleSessionReport

/**
 * A reader session for the analytics sink: open() starts timing it, dispatch() reports it once, reset() drops it;
 * record() reports a BLE session with what its report holds.
 */
class SessionAnalytics(private val events: ConnectionEvents) {
    private var opened = false

    fun open() {
        opened = true
        events.onDetail(ErrorKeys.SESSION)
    }

    fun dispatch() {
        if (opened) events.onError(ErrorInfo(ErrorKeys.SESSION))
        reset()
    }

    fun reset() {
        opened = false
    }

    fun record(report: BleSessionReport, sessionId: Long) {
        val end = if (report.endTime > 0) report.endTime else System.currentTimeMillis()
        val delay = if (report.connectTime > 0) report.connectTime - report.startTime else -1
        events.onError(SessionReport(SessionType.BLE, report.getOpeningStatus().ordinal, report.startTime,
            report.events.joinToString(), delay, report.startTime, end,
            "$sessionId ${report.action.getReaderAddress()} ${report.fragmentsSent}/${report.fragmentsReceived}"))
        reset()
    }
}

package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ReaderVisibilityEvent

class BleReaderMonitor(
    private val handler: MainThreadExecutor,
    private val connectionFactory: ReaderEventHandler
) : ScanEventSink, BleScanner, ReaderEventSource, ReaderEventSink, ReaderEventHandler,
    CacheListener, ReaderConnectionListener {

    lateinit var scanController: ScanController
    private var openingTrigger: OpeningTriggerAction? = null
    private lateinit var sessionReport: BleSessionReport

    override fun onDeviceFound(levels: Levels, timestamp: Long) {
        // Report the timeout, drop the GATT connection and resume scanning.
        sessionReport.onTimeout(levels)
        scanController.gattConnector.disconnect()
        scanController.gattConnector.close()
        val reader = openingTrigger?.reader()
        val type = openingTrigger?.openingType()
        onReaderConnectionFailed(reader, type, OpeningStatus.TIMED_OUT)
        startScanning()
    }

    fun reconnectIfIdle() {
        handler.execute {
            if (!session.gattConnector.isActive) {
                session.signalFilter.connect()
            }
        }
    }

    override fun onReadersInRange() {
        scanController.mediator.readersInRange()
        scanController.signalFilter.onReadersInRange()
        connectionFactory.onReadersInRange()
    }

    override fun onNoReadersInRange() {
        scanController.mediator.noReadersInRange()
        scanController.signalFilter.onNoReadersInRange()
        connectionFactory.onNoReadersInRange()
    }

    override fun onReaderStateChanged() {
        connectionFactory.onReaderStateChanged()
    }

    override fun onSessionEnded() {
        connectionFactory.onSessionEnded()
    }

    override fun onReaderAppeared(reader: ScannedReader) {
        val event = ReaderVisibilityEvent.readerAppeared(reader as Reader)
        logMessage(event)
    }

    override fun onReaderUpdated(reader: ScannedReader) {
        val event = ReaderVisibilityEvent.readerUpdated(reader as Reader)
        logMessage(event)
    }

    override fun onReaderDisappeared(reader: ScannedReader) {
        val event = ReaderVisibilityEvent.readerDisappeared(reader as Reader)
        logMessage(event)
    }

    override fun onReaderConnectionOpened(reader: Reader?, type: OpeningType) {
        val connectionEvent: ConnectionEvent =
            ConnectionEvent.opened(reader, type)
        logMessage(connectionEvent)
    }

    override fun onReaderConnectionClosed(reader: Reader?, result: OpeningResult) {
        val connectionEvent: ConnectionEvent =
            ConnectionEvent.closed(reader, result)
        logMessage(connectionEvent)
    }
}

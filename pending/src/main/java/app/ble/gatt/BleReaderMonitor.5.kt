package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanStateEvent

class BleReaderMonitor :
    ScanEventSink,
    BleScanner,
    ReaderEventSource,
    ReaderEventSink,
    ReaderEventHandler,
    CacheListener,
    ReaderConnectionListener {
    private lateinit var sessionReport: BleSessionReport

    lateinit var readerRadio: ReaderRadio

    private val scheduler: Scheduler

    /**
     * Called when a new scan record is received. The record is turned into a [Reader]
     * and passed to the mediator, whose result decides whether a network opening or a
     * reader opening is started.
     *
     * @param scanRecord Scan record.
     */
    override fun handleScanResult(scanRecord: ScanRecord2) {
        if (!this.readerRadio.signalFilter.isScanning() && !this.readerRadio.isRunning && BleSupportHelper.isBleEnabled(
                this.readerRadio.context)
        ) {
            val connected = this.readerRadio.connector.isActive
            val reader = this.readerRadio.filter.toReader(scanRecord)
            if (!connected) {
                val actionType =
                    this.readerRadio.mediator.onScanReceivedInternal(
                        this.readerRadio.context,
                        reader)
                val triggerType = actionType.actionType
                val triggerAction = actionType.action

                if (ArrayUtils2.contains(
                        triggerType, arrayOf(ActionType.OPEN_NETWORK, ActionType.OPEN_NETWORK_SECURE))
                ) {
                    val openingType = triggerAction.openingType()
                    val authenticate = triggerType == ActionType.OPEN_NETWORK_SECURE
                    this.openNetwork(reader, openingType, authenticate)
                } else if (triggerType == ActionType.OPEN_READER) {
                    if (!this.isReaderBusy(reader)) {
                        this.handleTriggerAction(triggerAction)
                    } else {
                        this.readerRadio.mediator.sessionFinished(
                            triggerAction.getReaderAddress(),
                            OpeningStatus.BUSY,
                            triggerAction.openingType())
                    }
                }
            }
        }
    }

    override fun startScanning2() {
        this.readerRadio.filter.startFilter()
        this.readerRadio.mediator.start()
        ConnectionConfig.eventBus(this.readerRadio.context).post(ScanStateEvent.scanningStarted())
    }

    override fun stopScanning() {
        this.readerRadio.filter.stopFilter()
        this.readerRadio.mediator.stop()
        ConnectionConfig.eventBus(this.readerRadio.context).post(ScanStateEvent.scanningStopped())
    }

    override fun listReaders(): List<Reader> {
        return this.readerRadio.filter.readers()
    }

    /**
     * Schedules an opening attempt for a [Reader] if it can be opened.
     *
     * @param reader [Reader] containing access opportunity.
     * @param openingType [OpeningType]
     */
    override fun open(reader: Reader, openingType: OpeningType) {
        if (canOpen(reader)) {
            scheduler.execute(object : Runnable {
                override fun run() {
                    BleReaderMonitor.notifyOpeningTrigger(
                        this@BleReaderMonitor,
                        OpeningTriggerAction.openReader(reader, openingType))
                }
            })
        }
    }

    override fun openNetwork(reader: Reader, openingType: OpeningType, isSecure: Boolean) {
        scheduler.execute(object : Runnable {
            override fun run() {
                if (!supportsEnhancedTap(this@BleReaderMonitor, reader) && isSecure) {
                    this@BleReaderMonitor.open(reader, openingType)
                }
            }
        })
    }

    override fun getReaderConnectionListener(): BleReaderMonitor {
        return this
    }

    override fun getScanConfiguration(): ScanConfiguration {
        return this.readerRadio.scanConfiguration
    }

    override fun onSessionRequest(event: ConnectionEvent2, code: Int): Boolean {
        this.sessionReport.onConnect(code)
        return true
    }
}

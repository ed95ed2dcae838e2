package app.ble.gatt

import app.ble.reader.ReaderConnectionManager
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * BLE scanner that opens connections to readers when an opening is triggered.
 */
class BleReaderMonitor(
    private val executor: MainThreadExecutor,
    private val eventHandler: ReaderEventHandler,
    private val stateHolder: ReaderStateHolder,
    private val networkHelper: NetworkHelper,
    private val readerController: ReaderController,
    private val clock: ClockProvider,
    private val holder: ReaderConnectionManager.Holder
) : ScanEventSink,
    BleScanner,
    ReaderEventSource,
    ReaderEventSink,
    ReaderEventHandler,
    CacheListener,
    ReaderConnectionListener {

    private val logger: Logger = LoggerFactory.getLogger(BleReaderMonitor::class.java)

    lateinit var scanController: ScanController

    private var sessionReport: BleSessionReport? = null
    private var retryPending = false
    private var openingTrigger: OpeningTriggerAction? = null

    /**
     * Connects to the reader of the given trigger action, or reports the opening as busy.
     */
    private fun handleTriggerAction(triggerAction: OpeningTriggerAction) {
        // The message is built but never logged
        StringBuilder(StringDecoder.decryptStringIntern("", (ConstantsC.code1() xor 0x9CBC948F.toInt()).toChar(), (CharCodeA.code2() xor 0xEAAC60D).toChar()))
            .append(triggerAction.action())
            .append(StringDecoder.decryptStringIntern("", (CharCodeD.code3() xor 0x55F0D5B6).toChar(), (CharCodeD.code3() xor 0x55F0D5AB).toChar()))
            .append(triggerAction.openingType())
            .toString()

        if (throttle.tryAcquire(this)) {
            val reader = triggerAction.reader()

            if (!isReaderUsable(triggerAction.reader())) {
                throttle.schedule(this)
                return
            }

            // Stop scanning if the configuration says connecting to a reader does so
            if (scanController.configuration.connectingToReaderStopsScanning()) {
                scanController.signalFilter.reset()
            }

            sessionReport = BleSessionReport(triggerAction)
            val connectionHandler = readerController.createConnectionHandler(
                getScanConfiguration().readerConnectionParams,
                this,
                executor,
                clock
            )
            val connected = scanController.connector.connect(reader, connectionHandler)
            if (!connected) {
                resetSession()
                throttle.schedule(this)
                return
            }

            openingTrigger = triggerAction
            scanController.handler.start()
            val openingType = triggerAction.openingType()
            onReaderConnectionOpened(reader, openingType)
        } else {
            onReaderConnectionFailed(triggerAction.reader(), triggerAction.openingType(), OpeningStatus.BUSY)
        }
    }

    private fun startScanning() {
        throttle.schedule(this)
        if (retryPending) restartScanning() else resetSession()
    }

    private fun logMessage(message: Any) {
        ContextLogger.from(scanController.context).log(message)
    }
}

/*
 * Watches BLE scan results and opens doors on readers, either over the network or through a GATT
 * connection, then reports how each opening ended. attach builds a ReaderServiceHolder on the
 * handler executor, and most members read that holder through the lateinit session, so they must
 * not run before attach's runnable has finished. Scan records pass through handleScanResult into
 * the reader cache and the mediator. The mediator's decision leads either to openNetwork or to
 * handleTriggerAction, which holds the throttle for the monitor while a connection runs. The
 * session callbacks fill the per-attempt BleSessionReport, record it, tell the mediator, post
 * connection events and, through startScanning, release the throttle and resume scanning.
 * onStopped waits while the throttle is held: stopPending lets resetSession finish the stop once
 * the connection ends.
 */
package app.ble.gatt

import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.R
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ReaderVisibilityEvent
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanStateEvent
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * BLE scanner that opens connections to readers when an opening is triggered.
 *
 * One instance acts as the scanner and receives cache, discovery, scan, session and connection
 * callbacks.
 */
class BleReaderMonitor(
    private val bleConfig: MainThreadExecutor,
    private val eventHandler: ReaderEventHandler,
    private val readerStateHolder: ReaderStateHolder,
    private val networkHelper: NetworkHelper,
    private val modeSelector: ApduExchangeSelector,
    private val apduReader: SecureChannelProvider,
    stateHolder: ReaderConnectionManager.StateHolder
) : ScanEventSink, BleScanner,
    SessionStateListener, ReaderEventSink, ReaderEventHandler, CacheListener,
    ReaderConnectionListener {

    private val logger: Logger = LoggerFactory.getLogger(BleReaderMonitor::class.java)

    /**
     * Callback saved by a deferred onStopped; it runs, and is then cleared, when the full stop
     * finally goes ahead.
     */
    private var stopCallback: (() -> Unit)? = null
    /**
     * Replaced by handleTriggerAction for each connection attempt and written to by the session
     * callbacks; a callback that arrives before the first attempt throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sessionReport: BleSessionReport
    /**
     * Written only by refreshScanTime, with the value returned by its reflective call.
     */
    private var lastSeen: Long = 0
    /**
     * When true, startScanning restarts the radio scan instead of calling resetSession, and
     * restartScanning clears it again.
     */
    private var retryPending = false
    /**
     * The action behind the connection in progress. It is set only after connect succeeds and
     * cleared by resetSession; callbacks read it with ?. so that, when it is null, they pass a
     * null reader, type or address on.
     */
    private var openingTrigger: OpeningTriggerAction? = null
    /**
     * Passed along with the session report each time the reporter records it.
     */
    private var sessionId: Long = 0L
    private var listener: ReaderCallback? = null
    private val stateHolder: ReaderConnectionManager.StateHolder = stateHolder

    /** A stop waits for the session that holds the reader connection to end. */
    private var stopPending = false

    /**
     * Assigned at the end of attach's runnable. scanController, readerRadio and service are plain
     * aliases for it, so they all throw until that runnable has run; isRunning and onStopped check
     * isInitialized first.
     */
    lateinit var session: ReaderServiceHolder
    val scanController: ReaderServiceHolder
        get() = session
    val readerRadio: ReaderServiceHolder
        get() = session
    private val service: ReaderServiceHolder
        get() = session
    private val mediator: OpeningTriggerMediator
        get() = session.mediator

    /**
     * handler and scheduler are the same executor, so the work they queue shares one queue and
     * runs in the order it was queued.
     */
    private val handler: MainThreadExecutor = bleConfig
    private val scheduler: MainThreadExecutor = bleConfig
    private val connector = GattConnectorFactory
    private val sessionFactory = ScanSessionFactory
    private val filterHolder = FilterHolder()
    /**
     * Looked up again on each access. Its owner token is this monitor: handleTriggerAction takes
     * it, startScanning releases it on every path that ends an attempt, and onStopped checks
     * isOwner to decide whether to stop now or later.
     */
    private val throttle: Throttle
        get() = (mobileKeys as InternalMobileKeys).throttle()

    private val autoRestart = AtomicBoolean(true)

    /**
     * Used only by onFilterStatusChanged to look up a per-address config; it is separate from the
     * holder's ReaderCache.
     */
    private val cache = BleReaderCache()

    // scanner enabled?
    val isEnhancedTapReady: Boolean
        get() = scanController.scanner.enabled

    // any reader supporting enhanced tap?
    val hasEnhancedTapReader: Boolean
        get() {
            // Works on a snapshot, so an empty cache gives false.
            val readers = scanController.readerCache.snapshot()
            return readers.any { it.isEnhancedTapSupported }
        }

    /**
     * Fetched from the API singleton on each access; getBleReader and the throttle cast it to
     * other types.
     */
    val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    private fun keyRepository(): KeyRepository {
        return (mobileKeys as KeysProvider).getKeyRepository()
    }

    // Opens the reader over the network when it supports it and a network is available.
    private fun openNetworkReader(reader: Reader): Boolean {
        // Returns true only when the reader supports network opening, the device has a network and
        // the synchronous open call reports success; every other case gives false, which lets
        // openNetwork fall back to BLE when that is allowed. The URI is the scheme resource,
        // followed by a decoded piece, followed by the reader's network address.
        if (reader.isNetworkSupported()) {
            if (NetworkTriggerHelper.isNetworkAvailable(scanController.context)) {
                val controller: NetworkReaderController =
                    (MobileKeysApi.getInstance().readerConnectionController as ConnectionControllerBridge)
                        .getNetworkReaderController()
                return controller.openNetworkReaderSynchronous(
                    Uri.parse(
                        scanController.context.getString(R.string.networkreaderscheme) +
                            StringCipher.decryptPair(
                                "",
                                (SeedSecondary.seed() xor 0xeaac6d7).toChar(),
                                (SeedTertiary.seed() xor 0xf5012996.toInt()).toChar()
                            ) +
                            reader.networkAddress()
                    )
                )
            }
        }
        return false
    }

    private fun isSessionIdle(reader: Reader): Boolean {
        return !isSessionActive(reader)
    }

    // Only a session whose current target is a reader counts as active.
    private fun isSessionActive(reader: Reader): Boolean {
        // Uses an as? cast, so a session with no device, or with a device that is not a Reader,
        // counts as inactive whatever isActive says. The reader argument is never compared, so any
        // active reader session makes every reader count as busy.
        if (scanController.sessionManager.device as? Reader != null) {
            return scanController.sessionManager.isActive
        }
        return false
    }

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

        // If the throttle is held, nothing is connected; the attempt is reported straight away as
        // a BUSY failure event.
        if (throttle.tryAcquire(this)) {
            val reader = triggerAction.reader()

            // A reader session is already running, so the throttle is given back and the method
            // returns without posting any event.
            if (!isSessionIdle(triggerAction.reader())) {
                throttle.releaseAfter(this)
                return
            }

            // Stop scanning if the configuration says connecting to a reader does so
            if (scanController.configuration.connectingToReaderStopsScanning()) {
                scanController.scanner.reset()
            }

            // A fresh report for each attempt; onSessionRequest, the fragment callbacks and the
            // end-of-session callbacks all write into this one.
            sessionReport = BleSessionReport(triggerAction)
            // The connection handler is picked from the configured connection params, with this
            // monitor as its listener and the shared executor for its work.
            val connectionHandler = modeSelector.select(
                getScanConfiguration().readerConnectionParams,
                this,
                handler,
                apduReader
            )
            // A failed connect clears the trigger and either finishes a waiting stop or resumes
            // scanning, and then gives the throttle back.
            val connected = scanController.connector.connect(reader, connectionHandler)
            if (!connected) {
                resetSession()
                throttle.releaseAfter(this)
                return
            }

            // Set only once the connection exists, so later callbacks find the reader and opening
            // type of this attempt.
            openingTrigger = triggerAction
            scanController.reporter.open()
            val openingType = triggerAction.openingType()
            onReaderConnectionOpened(reader, openingType)
        } else {
            onReaderConnectionFailed(triggerAction.reader(), triggerAction.openingType(), OpeningStatus.BUSY)
        }
    }

    /**
     * The release is requested before resetSession is called. resetSession may run onStopped, and
     * onStopped checks isOwner: if this monitor still held the throttle, it would set stopPending
     * again instead of stopping. When retryPending is set, only the scanner restarts, and
     * openingTrigger and stopPending are left as they are.
     */
    private fun startScanning() {
        throttle.releaseAfter(this)
        if (retryPending) restartScanning() else resetSession()
    }

    // The session is over: a stop that waited for it goes ahead, else scanning resumes.
    private fun resetSession() {
        openingTrigger = null
        if (stopPending) {
            // Cleared before onStopped(null) is called. Passing null leaves the saved stopCallback
            // in place, so it runs in the full-stop branch.
            stopPending = false
            onStopped(null)
        } else {
            resumeScanIfIdle()
        }
    }

    // Starts the radio scan afresh.
    private fun restartScanning() {
        retryPending = false
        // The scanner is reset before it is started, so a scan that is still running does not
        // carry over.
        session.scanner.reset()
        session.scanner.start()
    }

    private fun setLastScanTime(time: Long) {
        lastSeen = time
    }

    private fun postEvent(message: Any) {
        // The event goes through the EventManager that belongs to the holder's context.
        EventManager.getInstance(scanController.context).post(message)
    }

    fun attach(context: Context, configuration: ScanConfiguration) {
        // Everything is built on the handler executor. The connector is created first with this
        // monitor as its listener, then the scan session is started, and session is assigned last,
        // so the aliases work only after this point.
        handler.execute(object : Runnable {

            override fun run() {
                val priorityPolicy = ConnectionPriorityPolicy()
                // The priority policy is evaluated once here, and its result becomes the
                // connector's priority setting; the same policy object is then kept in the holder.
                val connection = connector.connect(context, handler, configuration.lockServiceCodeUuids(), this@BleReaderMonitor, configuration.getReaderConnectionParams(), priorityPolicy.evaluate())

                // The root opening trigger is created with this monitor and then stored in the
                // holder, where the mediator property reads it.
                configuration.getRootOpeningTrigger().create(this@BleReaderMonitor)

                val readerCache = createReaderCache(configuration, handler, configuration.getReaderScanningParams().getSignalFilterCreator())
                val rootOpeningTrigger = configuration.getRootOpeningTrigger()
                // Analytics records sessions into the connection-events sink obtained from the
                // MobileKeysImpl cast.
                val stateEvent = SessionAnalytics(getBleReader())
                val sessionController = sessionFactory.createSession(context, handler, this@BleReaderMonitor, configuration)
                sessionController.start()

                session = ReaderServiceHolder(priorityPolicy, context, readerCache, rootOpeningTrigger,
                        stateEvent, configuration, sessionController, connection)

                val iFilter = IntentFilter(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("", (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94d3.toInt()).toChar(), (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9469.toInt()).toChar(), (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946b.toInt()).toChar()))
                iFilter.addAction(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("", (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6f1).toChar(), (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012996.toInt()).toChar()))


                // The holder's reader cache is handed to filterHolder; onStopped sets it back to
                // null.
                filterHolder.setReaderCache(session.readerCache)
                logger
            }
        })
    }

    fun refreshScanTime() {
        // Runs only while the scanner is disabled. It calls a static no-argument method, found by
        // reflection, whose result must be a Long or the cast throws. After storing that time it
        // enables the scanner.
        handler.execute(object : Runnable {
            override fun run() {
                if (!isEnhancedTapReady) {
                    logger
                    val timeClass = Class.forName(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("", (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129e3.toInt()).toChar(), (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012997.toInt()).toChar()))
                    val method = timeClass.getMethod(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("", (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5ba).toChar(), (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012995.toInt()).toChar()))
                    val time = try {
                        method.invoke(null)
                    } catch (e: InvocationTargetException) {
                        // The reflection wrapper is unwrapped so that the caller sees the
                        // exception the method itself threw; if there is no cause, !! throws a
                        // NullPointerException instead.
                        throw e.cause!!
                    }

                    setLastScanTime(time as Long)
                    session.scanner.enable()
                }
            }
        })
    }

    fun onStopped(callback: (() -> Unit)?) {
        // Set at once, outside the queue, so that handleScanResult ignores records while the stop
        // waits its turn; it is skipped if the executor is shut down or attach has not run.
        if (!handler.isShutdown && this::session.isInitialized) {
            session.scanner.stopping = true
        }
        handler.execute(object : Runnable {
            override fun run() {
                // While this monitor holds the throttle a connection is running, so the stop is
                // only marked and the callback saved; resetSession later calls onStopped(null) to
                // carry it out.
                if (throttle.isOwner(this@BleReaderMonitor)) {
                    logger

                    stopPending = true
                    stopCallback = callback
                } else {
                    // Full teardown, in order: stop the cleaner and mediator and post
                    // scanning-stopped, disable and reset the scanner, mark the holder stopped,
                    // destroy the mediator, close the connector and stop the cache. This branch
                    // reads session, so it throws if attach never ran.
                    stopScanning()
                    session.scanner.disable()
                    logger
                    val controller = session
                    controller.stopped = true
                    controller.mediator.destroy()
                    controller.scanner.reset()
                    controller.connector.close()
                    controller.readerCache.stop()

                    filterHolder.setReaderCache(null)

                    // The callback saved by an earlier deferred stop runs before the one passed in
                    // now.
                    stopCallback?.invoke()
                    stopCallback = null
                    callback?.invoke()
                    // stopping is cleared, but stopped stays true, so handleScanResult keeps
                    // dropping records until a new holder is attached.
                    session.scanner.stopping = false
                }
            }
        })
    }

    /**
     * Called when a new scan record is received. The record is turned into a [Reader]
     * and passed to the mediator, whose result decides whether a network opening or a
     * reader opening is started.
     *
     * @param scanRecord Scan record.
     */
    override fun handleScanResult(scanRecord: AdvertisementRecord) {
        // Records are dropped while a stop is in progress, after a stop, or while Bluetooth is
        // off.
        if (!this.readerRadio.scanner.stopping && !this.readerRadio.stopped && BleSupportHelper.isBleEnabled(
                this.readerRadio.context)
        ) {
            // While a connection is active, the record still updates the cache but never reaches
            // the mediator, so no new opening starts.
            val connected = this.readerRadio.connector.isActive
            val reader = this.readerRadio.readerCache.track(scanRecord)
            if (!connected) {
                val decision =
                    this.readerRadio.mediator.onScanReceivedInternal(
                        this.readerRadio.context,
                        reader)
                val triggerType = decision.actionType
                val triggerAction = decision.action

                // Both network actions try the network first; only OPEN_NETWORK_SECURE falls back
                // to BLE when the network opening returns false. Action types other than the
                // network actions and OPEN_READER are ignored.
                if (triggerType.isInList(ActionType.OPEN_NETWORK, ActionType.OPEN_NETWORK_SECURE)
                ) {
                    val openingType = triggerAction.openingType()
                    val fallbackToBle = triggerType == ActionType.OPEN_NETWORK_SECURE
                    this.openNetwork(reader, openingType, fallbackToBle)
                } else if (triggerType == ActionType.OPEN_READER) {
                    // When busy, the mediator is told at once with BUSY, and no connection event
                    // is posted.
                    if (!this.isSessionActive(reader)) {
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
        // Paired with stopScanning: one starts the cache cleaner and the mediator, the other stops
        // them, and each posts the matching scan-state event.
        this.readerRadio.readerCache.startCleaner()
        this.readerRadio.mediator.start()
        EventManager.getInstance(this.readerRadio.context).post(ScanStateEvent.scanningStarted())
    }

    override fun stopScanning() {
        this.readerRadio.readerCache.stopCleaner()
        this.readerRadio.mediator.stop()
        EventManager.getInstance(this.readerRadio.context).post(ScanStateEvent.scanningStopped())
    }

    override fun listReaders(): List<Reader> {
        return this.readerRadio.readerCache.snapshot()
    }

    /**
     * Schedules an opening attempt for a [Reader] if it can be opened.
     *
     * @param reader [Reader] containing access opportunity.
     * @param openingType [OpeningType]
     */
    override fun open(reader: Reader, openingType: OpeningType) {
        // Idleness is checked now, and handleTriggerAction checks it again when the queued
        // runnable runs, because a session may have started in between.
        if (isSessionIdle(reader)) {
            scheduler.execute(object : Runnable {
                override fun run() {
                    BleReaderMonitor.notifyOpeningTrigger(
                        this@BleReaderMonitor,
                        OpeningTriggerAction.openReader(reader, openingType))
                }
            })
        }
    }

    override fun openNetwork(reader: Reader, openingType: OpeningType, fallbackToBle: Boolean) {
        scheduler.execute(object : Runnable {
            override fun run() {
                // The network attempt runs on the queue, and a fallback goes through open, which
                // queues yet another runnable.
                if (!openOverNetwork(this@BleReaderMonitor, reader) && fallbackToBle) {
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

    /**
     * Every session request is accepted after its code is stored in the report.
     */
    override fun onSessionRequest(device: BleSession, code: Int): Boolean {
        this.sessionReport.onConnect(code)
        return true
    }

    // Closes the session report on CLOSED; any other state is logged with its name capitalized.
    override fun onSessionStateChanged(state: SessionState) {
        if (state == SessionState.CLOSED) {
            this.sessionReport.onClose()
        } else {
            val format = StringDecoder.decryptStringIntern("", (ConstantsC.key() xor 0x9cbc94b5.toInt()).toChar(), (ConstantsC.key() xor 0x9cbc946a.toInt()).toChar())
            val objArr = arrayOfNulls<Any>(1)
            // The state name is split into an upper-cased first letter and a lower-cased rest; one
            // decoded substring in the rest is replaced by another before the text fills the
            // single slot of the format.
            objArr[0] = StringBuilder().append(state.name.substring(0, 1).uppercase()).append(state.name.lowercase().substring(1).replace(StringDecoder.decryptStringIntern("", (CharCodeD.key() xor 0x55f0d5ee).toChar(), (CharCodeA.key() xor 0xeaac603).toChar()), StringDecoder.decryptStringIntern("", (ConstantsC.key() xor 0x9cbc9416.toInt()).toChar(), (CharCodeD.key() xor 0x55f0d5a1).toChar()))).toString()
            this.sessionReport.logEvent(String.format(format, *objArr))
        }
    }

    // A device state change ends the connection attempt as a Bluetooth communication failure:
    // the failure is reported, the session is closed and handed on, and scanning starts again.
    override fun onDeviceStateChanged(device: BleSession?, state: SessionState) {
        // The device must be a non-null Reader, because the unchecked cast throws otherwise. The
        // failure event goes out first, then the report is closed and recorded, the mediator is
        // told, and startScanning gives the throttle back.
        val address = device?.address()
        val sessionReportTag = StringDecoder.decryptStringIntern("", (CharCodeA.key() xor 0xeaac66f).toChar(), (ConstantsC.key() xor 0x9cbc9468.toInt()).toChar()) + address + StringDecoder.decryptStringIntern("", (ConstantsC.key() xor 0x9cbc941d.toInt()).toChar(), (CharCodeA.key() xor 0xeaac60a).toChar()) + state.name
        this.onReaderConnectionFailed(device as Reader, this.openingTrigger?.openingType(), OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
        this.sessionReport.onDisconnect(state)
        this.sessionReport.onClose(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
        scanController.reporter.record(this.sessionReport, this.sessionId)
        scanController.mediator.sessionFinished(address, OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED, this.openingTrigger?.openingType())
        this.startScanning()
    }

    /**
     * Unlike the other end-of-session paths, this one only records the disconnect in the report
     * and restarts scanning; it neither records the report nor tells the mediator.
     */
    override fun onSessionClosed(device: BleSession?, state: SessionState) {
        val address = device?.address()
        
        // Assembled but never used
        val debugMsg = StringDecoder.decode(
            "",
            (StringSeedPrimary.seed() xor 0x55f0d500).toChar(),
            (StringSeedPrimary.seed() xor 0x55f0d579).toChar(),
            (StringSeedPrimary.seed() xor 0x55f0d5a6).toChar()
        ) + address + StringDecoder.decode(
            "",
            (StringSeedSecondary.seed() xor 0xeaac67e).toChar(),
            (StringSeedPrimary.seed() xor 0x55f0d5da).toChar(),
            (StringSeedPrimary.seed() xor 0x55f0d5a5).toChar()
        ) + state.name
        sessionReport.onDisconnect(state)
        
        startScanning()
    }

    override fun onEndOfTransaction(advertisementData: ByteArray) {
        // The advertisement bytes are wrapped in an EotMessage, whose status and bytes decide what
        // is reported.
        val eotMessage = EotMessage(advertisementData)
        
        sessionReport.onEotReceived(eotMessage)
        
        // The connection is dropped before the report is recorded and the mediator is told; this
        // path does not release the throttle or resume scanning itself.
        scanController.connector.disconnect()
        
        val stateEvent = scanController.reporter
        stateEvent.record(sessionReport, sessionId)
        
        // Notify trigger
        val openingTrigger: OpeningTrigger = scanController.mediator
        val readerAddress = this.openingTrigger?.getReaderAddress()
        // The status comes from the report, which already holds the EOT received above.
        val openingResult = sessionReport.getOpeningStatus()
        val openingType = this.openingTrigger?.openingType()
        openingTrigger.sessionFinished(readerAddress, openingResult, openingType)
        
        // Only SUCCESS posts a closed event carrying the EOT bytes; every other status becomes a
        // failed event with that status and no bytes.
        if (eotMessage.status() == OpeningStatus.SUCCESS) {
            onReaderConnectionClosed(
                this.openingTrigger?.reader(),
                OpeningResult(
                    eotMessage.status(),
                    eotMessage.bytes(),
                    this.openingTrigger?.openingType()
                )
            )
        } else {
            onReaderConnectionFailed(
                this.openingTrigger?.reader(),
                this.openingTrigger?.openingType(),
                eotMessage.status()
            )
        }
    }

    override fun onFragmentReceived(responseData: ByteArray) {
        sessionReport.fragmentReceived(responseData)
    }

    override fun onFragmentSent(fragment: ByteArray) {
        sessionReport.sendingFragment(fragment)
    }

    override fun onSessionTimeout(timer: SessionTimer, delay: Long) {
        // Report the timeout, drop the GATT connection and resume scanning.
        sessionReport.onTimeout(timer)
        // The connection is disconnected and then closed. The failure event goes out before
        // startScanning gives the throttle back; the delay argument is not used.
        scanController.gattConnector.disconnect()
        scanController.gattConnector.close()
        val reader = openingTrigger?.reader()
        val type = openingTrigger?.openingType()
        onReaderConnectionFailed(reader, type, OpeningStatus.TIMED_OUT)
        startScanning()
    }

    /** The scan session stands and was not stopped. */
    val isRunning: Boolean
        get() = this::session.isInitialized && !session.stopped

    /** Stops the radio scan until [resumeScanIfIdle]. */
    fun pause() {
        // Queued on the handler, so the reset runs after any work that was queued earlier.
        handler.execute { session.scanner.reset() }
    }

    // Queued, so that a connector that tells of its disconnection before it closes is seen closed.
    fun resumeScanIfIdle() {
        handler.post {
            // The check is made when the queued task runs, not when it is posted, so scanning
            // stays paused if a new connection has become active in the meantime.
            if (!session.gattConnector.isActive) {
                session.scanner.resume()
            }
        }
    }

    override fun onReadersInRange() {
        // Each range change goes to the mediator, the scanner and the event handler, in that
        // order.
        scanController.mediator.readersInRange()
        scanController.scanner.onReadersInRange()
        eventHandler.onReadersInRange()
    }

    override fun onNoReadersInRange() {
        scanController.mediator.noReadersInRange()
        scanController.scanner.onNoReadersInRange()
        eventHandler.onNoReadersInRange()
    }

    override fun onReaderStateChanged() {
        eventHandler.onReaderStateChanged()
    }

    override fun onSessionEnded() {
        eventHandler.onSessionEnded()
    }

    override fun onReaderAppeared(reader: ScannedReader) {
        // The cast throws for a ScannedReader that is not a Reader; the same holds for the updated
        // and disappeared events.
        val event = ReaderVisibilityEvent.readerAppeared(reader as Reader)
        postEvent(event)
    }

    override fun onReaderUpdated(reader: ScannedReader) {
        val event = ReaderVisibilityEvent.readerUpdated(reader as Reader)
        postEvent(event)
    }

    override fun onReaderDisappeared(reader: ScannedReader) {
        val event = ReaderVisibilityEvent.readerDisappeared(reader as Reader)
        postEvent(event)
    }

    override fun onReaderConnectionOpened(reader: Reader?, type: OpeningType) {
        val connectionEvent: ConnectionEvent =
            ConnectionEvent.opened(reader, type)
        postEvent(connectionEvent)
    }

    override fun onReaderConnectionClosed(reader: Reader?, result: OpeningResult) {
        val connectionEvent: ConnectionEvent =
            ConnectionEvent.closed(reader, result)
        postEvent(connectionEvent)
    }

    /**
     * Scan start and scan error callbacks are accepted and ignored.
     */
    override fun onScanStarted() {}
    override fun onScanError(errorCode: Int) {}
    /**
     * Called when a connection attempt to a reader failed; passes a [ConnectionEvent]
     * built from the attempt to [postEvent].
     * @param reader Reader for which the connection failed
     * @param openingType The connection type of the failed connection attempt
     * @param status The status of the failed connection attempt
     */

    override fun onReaderConnectionFailed(
        reader: Reader?,
        openingType: OpeningType?,
        status: OpeningStatus
    ) {
        // A null reader or opening type is passed on into the event unchanged, as the timeout and
        // end-of-transaction paths do.
        val connectionEvent: ConnectionEvent = ConnectionEvent.failed(reader, openingType, status)
        postEvent(connectionEvent)
    }

    /**
     * Returns the [ConnectionEvents] sink of the [MobileKeysImpl] behind the mobile keys instance.
     */
    fun getBleReader(): ConnectionEvents {
        // Throws if the mobile keys instance is not a MobileKeysImpl.
        return (mobileKeys as MobileKeysImpl).connectionEvents
    }

    /**
     * Returns a new [ReaderCache] instance that uses this monitor as event sink and handler.
     * @param configProvider Settings for the scan.
     * @param queue Queue the cache's cleaner runs on.
     * @param signalFilterCreator Creator of the signal filters used in the scan.
     */
    fun createReaderCache(
        configProvider: ScanConfiguration,
        queue: RunnableQueue,
        signalFilterCreator: SignalFilterCreator
    ): ReaderCache {
        // This monitor is passed in both the sink position and the handler position, so the
        // cache's callbacks reach the onReader… and range methods above.
        return ReaderCache(
            configProvider,
            queue,
            this,
            this,
            signalFilterCreator
        )
    }

  fun onFilterStatusChanged(readerConnectionId: ReaderConnectionId, status: FilterStatus, rssi: Int, referenceId: Long) {
    // Only DISCOVERED is acted on, and only for an address that has a config in the local cache;
    // the mediator then decides from that config's trigger and the RSSI.
    if (status == FilterStatus.DISCOVERED) {
      // Make sure the reader config exists
      cache.getConfig(readerConnectionId.macAddress)?.let {
        // Does the mediator want us to open the lock?
        if (mediator.shouldOpen(it.trigger, null, rssi)) {
          println("Initializing lock open sequence for ${readerConnectionId.macAddress}")
          // From here on, the opening goes through open with the proximity type.
          connect(readerConnectionId, rssi)
        }
      }
    }
  }

    // Opens the cached reader with this MAC address.
    private fun connect(readerConnectionId: ReaderConnectionId, rssi: Int) {
        // The reader is looked up in the holder's cache, not in the local one; if no reader has
        // this address, nothing happens, and rssi is not used.
        service.readerCache.findByAddress(readerConnectionId.macAddress)?.let { open(it, OpeningType.PROXIMITY) }
    }

  /**
   * Everything the monitor works with while scanning, plus whether it was stopped.
   *
   * As a data class, equality, hashCode and toString cover all nine fields, so two holders
   * differing only in state are unequal.
   */
  data class ReaderServiceHolder(
    val priorityPolicy: ConnectionPriorityPolicy,
    val context: Context,
    val readerCache: ReaderCache,
    val mediator: OpeningTriggerMediator,
    val reporter: SessionAnalytics,
    val configuration: ScanConfiguration,
    val scanner: BleScanManager,
    val connector: GattSessionManager,
    var stopped: Boolean = false
  ) {
    /**
     * gattConnector and sessionManager both return connector, so the monitor uses the three names
     * for one object.
     */
    val gattConnector: GattSessionManager
      get() = connector
    val sessionManager: GattSessionManager
      get() = connector
    val scanConfiguration: ScanConfiguration
      get() = configuration
  }

    companion object {
        private val TAG = StringCipher.decrypt(
            "",
            (SeedPrimary.seed() xor 0x55f0d5e3).toChar(),
            (SeedSecondary.seed() xor 0xeaac62d).toChar(),
            (SeedSecondary.seed() xor 0xeaac60f).toChar()
        )

        /**
         * Forwarders that let the queued runnables call the private members through the instance
         * they are given.
         */
        private fun notifyOpeningTrigger(monitor: BleReaderMonitor, action: OpeningTriggerAction) = monitor.handleTriggerAction(action)

        private fun openOverNetwork(monitor: BleReaderMonitor, reader: Reader) = monitor.openNetworkReader(reader)
    }
}

/** The context of an opening: the monitor's scan session. */
typealias ReaderContext = BleReaderMonitor.ReaderServiceHolder

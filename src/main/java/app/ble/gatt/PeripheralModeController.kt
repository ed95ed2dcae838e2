package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState

/**
 * Peripheral mode: the phone as a GATT server that readers connect to. [attach] builds the server
 * and its advertiser for the given channels; [disable] starts both, for readers that can't reach the
 * phone over NFC, and [enable] stops them while NFC can be used. Each reader that connects gets a
 * session from the mode selector, whose commands the APDU reader answers; the session is reported
 * on the event bus and to analytics as the central side reports it, and ends with the reader's end
 * of transaction; a reader that falls silent is dropped.
 */
class PeripheralModeController(
    private val queue: RunnableQueue,
    private val serverFactory: GattServerFactory,
    private val modeSelector: ApduExchangeSelector,
    private val apduReader: SecureChannelProvider,
    private val stateHolder: AdvertiserState = AdvertiserState()
) : GattServerListener, ScanEventListener {

    private var settings: DefaultReaderSettings? = null
    private var server: GattServerBase? = null
    private var advertiser: Advertiser? = null
    private var session: Session? = null
    private var context: Context? = null
    private var report: BleSessionReport? = null
    private val stateEvent by lazy { SessionAnalytics((MobileKeysApi.getInstance().mobileKeys as MobileKeysImpl).connectionEvents) }

    /** The server runs. */
    var isActive = false
        private set

    /** A server is attached. */
    val isEnabled: Boolean
        get() = server != null

    /** A reader holds a session. */
    val isConnected: Boolean
        get() = session != null

    fun attach(context: Context, channels: List<Int>) {
        this.context = context
        val settings = DefaultReaderSettings(channels).also { this.settings = it }
        server = serverFactory.createServer(queue, context, this, settings)
        advertiser = AdvertiserFactory.create(context, queue, settings, stateHolder)
    }

    /** Attaches for the channels of the configuration's lock services. */
    fun attach(context: Context, configuration: ScanConfiguration) = attach(context, configuration.lockServiceCodeUuids().keys.toList())

    /** NFC can be used: the server and the advertising stop. */
    fun enable() {
        server?.requestStop()
        advertiser?.let { queue.post { it.stopAdvertising() } }
    }

    /** Readers are to reach the phone over BLE: the server starts and each channel is advertised. */
    fun disable() {
        server?.requestStart()
        advertiser?.let { queue.post { if (it.isSupported()) it.startAdvertising() } }
    }

    fun stop() {
        enable()
        server = null
        advertiser = null
    }

    /** Stops, then calls [callback] on the queue once the server is down. */
    fun onStopped(callback: () -> Unit) {
        stop()
        queue.post { callback() }
    }

    override fun onServerStarted() {
        isActive = true
    }

    override fun onServerStopped() {
        isActive = false
    }

    override fun isDeviceAllowed(address: String): Boolean = true

    override fun createSession(info: BleDevice): Session? = settings?.let { settings ->
        modeSelector.select(settings, this, queue, apduReader)?.also {
            session = it
            val reader = Reader(info.address(), info.name, null, null, 0)
            report = BleSessionReport(OpeningTriggerAction.openReader(reader, settings.openingTypes.first()))
        }
    }

    // The reader holds the session once connected; every other state is logged on its report.
    override fun onStateChanged(state: SessionState) {
        val report = report ?: return
        if (state == SessionState.CONNECTED) {
            report.onConnect(1)
            stateEvent.open()
            post(ConnectionEvent.opened(report.action.reader(), report.action.openingType()))
        } else {
            report.logEvent(state.name)
        }
    }

    override fun onSessionClosed(info: BleDevice, state: SessionState) {
        session = null
        report?.onDisconnect(state)
        report = null
    }

    // a session timer ran out: the opening failed; drop the reader and restart the server
    override fun onSessionTimeout(timer: SessionTimer, delay: Long) {
        report?.let {
            it.onTimeout(timer)
            post(ConnectionEvent.failed(it.action.reader(), it.action.openingType(), OpeningStatus.TIMED_OUT))
        }
        server?.dropConnection(true)
    }

    override fun onScanStarted() = Unit

    override fun onScanError(errorCode: Int) = Unit

    // The reader's end of transaction: the session is reported with its result and the reader dropped.
    override fun onEndOfTransaction(payload: ByteArray) {
        val report = report ?: return
        val eot = EotMessage(payload)
        report.onEotReceived(eot)
        stateEvent.record(report, 0L)
        val reader = report.action.reader()
        val type = report.action.openingType()
        post(if (eot.status() == OpeningStatus.SUCCESS) ConnectionEvent.closed(reader, OpeningResult(eot.status(), eot.bytes(), type))
            else ConnectionEvent.failed(reader, type, eot.status()))
        this.report = null
        session = null
        queue.post { server?.dropConnection(false) }
    }

    override fun onFragmentReceived(fragment: ByteArray) {
        report?.fragmentReceived(fragment)
    }

    override fun onFragmentSent(fragment: ByteArray) {
        report?.sendingFragment(fragment)
    }

    private fun post(event: ConnectionEvent) {
        context?.let { EventManager.getInstance(it).post(event) }
    }

    companion object {
        @JvmStatic
        fun readValue(controller: PeripheralModeController): Value? = controller.advertiser

        @JvmStatic
        fun writeValue(controller: PeripheralModeController, value: Value?) {
            controller.advertiser = value
        }
    }
}

/** What the controller's property references name its advertiser. */
typealias Value = Advertiser

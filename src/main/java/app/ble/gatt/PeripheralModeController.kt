package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState

/**
 * Peripheral mode: the phone as a GATT server that readers connect to. [attach] builds the server
 * and its advertiser for the given channels and starts both; each reader that connects gets a
 * session from the mode selector, whose commands the APDU reader answers; a reader that falls
 * silent is dropped.
 */
class PeripheralModeController(
    private val bleConfig: RunnableQueue,
    private val scannerFactory: ScannerFactory,
    private val modeSelector: ScanModeSelector,
    private val apduReader: ClockProvider,
    private val stateHolder: AdvertiserState = AdvertiserState()
) : ScanStateHandler, ScanEventListener {

    private var settings: DefaultReaderSettings? = null
    private var scanner: AbstractScanner? = null
    private var advertiser: Connector? = null
    private var session: Session? = null

    /** The server runs. */
    var isActive = false
        private set

    /** A server is attached. */
    val isEnabled: Boolean
        get() = scanner != null

    /** A reader holds a session. */
    val isConnected: Boolean
        get() = session != null

    fun attach(context: Context, channels: List<Int>) {
        val settings = DefaultReaderSettings(channels).also { this.settings = it }
        scanner = scannerFactory.createScanner(bleConfig, context, this, settings)
        advertiser = GattCallbackFactory.create(context, bleConfig, settings, stateHolder)
        enable()
    }

    /** Attaches for the channels of the configuration's lock services. */
    fun attach(context: Context, configuration: ScanConfiguration) = attach(context, configuration.lockServiceCodeUuids().keys.toList())

    fun enable() {
        scanner?.requestStart()
        advertiser?.let { bleConfig.post { if (it.isSupported()) it.startAdvertising() } }
    }

    fun disable() {
        scanner?.requestStop()
        advertiser?.let { bleConfig.post { it.stopAdvertising() } }
    }

    fun stop() {
        disable()
        scanner = null
        advertiser = null
    }

    /** Stops, then calls [callback] on the queue once the server is down. */
    fun onStopped(callback: () -> Unit) {
        stop()
        bleConfig.post { callback() }
    }

    override fun onServerStarted() {
        isActive = true
    }

    override fun onServerStopped() {
        isActive = false
    }

    override fun isDeviceAllowed(address: String): Boolean = true

    override fun createSession(info: BleDevice): Session? =
        settings?.let { modeSelector.select(it, this, bleConfig, apduReader) }?.also { session = it }

    override fun onStateChanged(state: SessionState) = Unit

    override fun onSessionClosed(info: BleDevice, state: SessionState) {
        session = null
    }

    // a session timer ran out: drop the reader and restart the server
    override fun onDeviceFound(device: Levels, timestamp: Long) {
        scanner?.setScanning(true)
    }

    override fun onScanStarted() = Unit

    override fun onScanError(errorCode: Int) = Unit

    override fun onAdvertisement(rawData: ByteArray) = Unit

    override fun onScanResponse(rawData: ByteArray) = Unit

    override fun onManufacturerData(rawData: ByteArray) = Unit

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
typealias Value = Connector

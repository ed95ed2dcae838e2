package app.ble.gatt

import android.content.Context
import app.ble.gatt.ReaderSessionType.DEFAULT_READER
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import java.util.concurrent.Semaphore

class ReaderConnectionManager(
    private val context: Context,
    private val scanConfiguration: ScanConfiguration,
    private val bleConfig: MainThreadExecutor,
    private val mobileKeys: MobileKeys,
) : ReaderEventHandler, ModeListenerHolder.ModeListener, ScreenOnOffReceiver.ScreenOnOffListener {
    private lateinit var peripheralController: PeripheralModeController
    private lateinit var centralController: BleReaderMonitor

    private val currentMode
        get() = scanConfiguration.bluetoothMode()

    val nfcParameters: NfcParameters
        get() = MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    private val screenOffNfc
        get() = nfcParameters.attemptNfcWithScreenOff()

    private val nfcAttempt
        get() = nfcParameters.attemptNfcPredicate().attemptNfc()

    private var stateHolder = StateHolder()

    private var screenReceiver: ScreenOnOffReceiver? = null

    private var nfcReceiver: ConnectionStateReceiver? = null

    /**
     * Creates [PeripheralModeController] using provided [bleConfig].
     *
     * @return Peripheral mode controller
     */
    fun createPeripheral(
        bleConfig: MainThreadExecutor,
        keys: MobileKeys,
    ): PeripheralModeController = PeripheralModeController(
        queue = bleConfig,
        serverFactory = GattServerFactory(),
        modeSelector = ApduExchangeSelector(false),
        apduReader = SeosApduReader(keys, DEFAULT_READER),
        stateHolder = stateHolder,
    )

    /**
     * Creates [BleReaderMonitor] instance using provided [bleConfig].
     *
     * @return Central mode controller
     */
    fun createCentral(
        bleConfig: MainThreadExecutor,
        keys: MobileKeys,
    ): BleReaderMonitor = BleReaderMonitor(
        bleConfig = bleConfig,
        eventHandler = this,
        readerStateHolder = ReaderStateHolder(),
        networkHelper = NetworkHelper(),
        modeSelector = ApduExchangeSelector(false),
        apduReader = SeosApduReader(keys, DEFAULT_READER),
        stateHolder = stateHolder,
    )

    /**
     * Initializes and attaches peripheral and central controllers to [context] according to current
     * Bluetooth scanning mode.
     *
     * @see [BluetoothMode]
     */
    fun refreshModes() {
        initMode(currentMode)
        attachMode(currentMode)
    }

    /**
     * Initializes peripheral or central controller according to specified [mode].
     *
     * @param mode Bluetooth scanning mode
     * @see BluetoothMode.CENTRAL
     * @see BluetoothMode.PERIPHERAL
     *
     * In dual mode, also registers a screen on/off receiver and an NFC state receiver.
     */
    fun initMode(mode: BluetoothMode) {
        if (mode.central) {
            centralController = createCentral(bleConfig, mobileKeys)
        }
        if (mode.peripheral) {
            peripheralController = createPeripheral(bleConfig, mobileKeys)
            if (currentMode == BluetoothMode.DUAL) {
                screenReceiver = ScreenOnOffReceiver(this@ReaderConnectionManager, context)
                    .also { it.register() }
                nfcReceiver = ConnectionStateReceiver(context, object : ConnectionStateReceiver.Listener {
                    override fun onPrimaryState() = onNfcStateChanged()
                    override fun onSecondaryState() = onNfcStateChanged()
                }).also { it.register() }
            }
        }
    }

    /**
     * Attaches peripheral or central controller to context according to specified [mode].
     *
     * @param mode Bluetooth scanning mode
     * @see BluetoothMode.CENTRAL
     * @see BluetoothMode.PERIPHERAL
     *
     * The peripheral controller is only attached when [mode] is exactly [BluetoothMode.PERIPHERAL].
     */
    fun attachMode(mode: BluetoothMode) {
        if (mode.central) {
            centralController.attach(context, scanConfiguration)
        }
        if (mode.peripheral) {
            if (mode == BluetoothMode.PERIPHERAL) {
                peripheralController.attach(context, scanConfiguration)
            }
        }
    }

    /**
     * Reapplies current Bluetooth scan mode
     *
     * @see applyMode
     */
    fun reapplyMode() {
        applyMode(currentMode, true)
    }

    /**
     * If [attachListener] is true, adds this manager as a listener to scan configuration.
     *
     * Starts the central controller if [mode] includes central mode, otherwise disables the
     * peripheral controller.
     *
     * @param mode Bluetooth scanning [mode]
     * @param attachListener Whether this manager should be added as a listener to scan configuration
     *
     * @see BluetoothMode.PERIPHERAL
     * @see BluetoothMode.CENTRAL
     */
    fun applyMode(mode: BluetoothMode = currentMode, attachListener: Boolean = true) {
        if (attachListener) {
            scanConfiguration.setListener(this@ReaderConnectionManager)
        }
        if (mode.central) {
            centralController.startScanning2()
        } else {
            peripheralController.disable()
        }
    }

    /**
     * Unregisters the screen receiver and waits for each active controller to stop. If
     * [stopScan] is `true`, also stops scanning on [scanConfiguration]. Once all the
     * controllers have stopped, executes [callback] using a [MainThreadExecutor] from a
     * background task.
     *
     * @param mode Bluetooth scanning mode
     * @param stopScan Whether scanning should be stopped on a scan configuration
     * @param callback Callback to be executed using a [MainThreadExecutor] after the controllers
     * have stopped
     *
     * @see BluetoothMode.PERIPHERAL
     * @see BluetoothMode.CENTRAL
     */
    fun switchMode(
        mode: BluetoothMode = currentMode,
        stopScan: Boolean = true,
        callback: (() -> Unit)? = null,
    ) {
        screenReceiver?.unRegister()
        nfcReceiver?.unregister()
        if (stopScan) {
            scanConfiguration.stopScan()
        }
        val count = listOf(mode.peripheral, mode.central).count { it }
        val sem = Semaphore(count)
        if (mode.central) {
            sem.acquire()
            centralController.onStopped { sem.release() }
        }
        if (mode.peripheral) {
            sem.acquire()
            peripheralController.onStopped { sem.release() }
        }
        callback?.let {
            runInBackground {
                sem.acquire(count)
                bleConfig.execute {
                    it()
                }
            }
        }
    }

    /**
     * @suppress
     */
    override fun onReaderConnected() = Unit

    /**
     * @suppress
     */
    override fun onReaderDisconnected() = Unit

    /**
     * @suppress
     */
    override fun onNfcStateChanged() {
        if (currentMode == BluetoothMode.DUAL) {
            if (!peripheralController.isActive) {
                if (!NfcSupportHelper.isNfcHceEnabled(context) ||
                    !nfcAttempt ||
                    (!screenOffNfc && !DeviceSupport.isScreenOn(context))
                ) {
                    if (!peripheralController.isEnabled) {
                        peripheralController.attach(context, scanConfiguration)
                    }
                    if (!peripheralController.isConnected) {
                        peripheralController.disable()
                    }
                }
            }
        }
    }

    /**
     * @suppress
     */
    override fun onBluetoothReady() {
        if (currentMode == BluetoothMode.DUAL) {
            if (peripheralController.isActive) {
                peripheralController.enable()
            }
        }
    }

    /**
     * @suppress
     */
    override fun onStart() {
        if (currentMode.central) {
            centralController.pause()
        }
        if (currentMode.peripheral) {
            if (currentMode == BluetoothMode.DUAL) {
                peripheralController.enable()
            } else {
                peripheralController.stop()
            }
        }
    }

    /**
     * @suppress
     */
    override fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        if (oldMode == newMode) {
            return
        }
        if (oldMode == BluetoothMode.CENTRAL && newMode == BluetoothMode.DUAL) {
            initMode(BluetoothMode.PERIPHERAL)
            bleConfig.execute {
                if (!NfcSupportHelper.isNfcHceEnabled(context) &&
                    BleSupportHelper.isBleEnabled(context) &&
                    centralController.isRunning
                ) {
                    val mode = BluetoothMode.PERIPHERAL
                    attachMode(mode)
                    applyMode(mode, attachListener = false)
                }
            }
        } else if (oldMode == BluetoothMode.DUAL && newMode == BluetoothMode.CENTRAL) {
            switchMode(BluetoothMode.PERIPHERAL, false)
        } else {
            switchMode(oldMode)
            refreshModes()

            reapplyMode()
        }
    }

    /**
     * @suppress
     */
    override fun onScreenOff() {
        if (currentMode == BluetoothMode.DUAL) {
            if (!peripheralController.isActive) {
                if (NfcSupportHelper.isNfcHceEnabled(context) &&
                    nfcAttempt &&
                    !screenOffNfc
                ) {
                    if (centralController.isRunning) {
                        if (!peripheralController.isEnabled) {
                            peripheralController.attach(context, scanConfiguration)
                        }
                        if (!peripheralController.isConnected) {
                            peripheralController.disable()
                        }
                    }
                }
            }
        }
    }

    /**
     * @suppress
     */
    override fun onScreenOn() {
        if (currentMode == BluetoothMode.DUAL) {
            if (NfcSupportHelper.isNfcHceEnabled(context) &&
                nfcAttempt
            ) {
                peripheralController.enable()
            }
        }
    }

    data class StateHolder(
        var callback: ReaderCallback? = null,
    ) : AdvertiserState()
}

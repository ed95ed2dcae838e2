package app.ble.gatt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * The radio scanner of central mode. [start] and [reset] let it scan or not; [updateScan] starts,
 * re-applies or stops the scan to match; each scan result goes to the sink through [handleResult].
 */
abstract class BleScannerBase(
    protected val context: Context,
    val runnableQueue: RunnableQueue,
    private val sink: ScanEventSink,
    val options: ScanOptions
) {
    /** A stop of the whole session is under way: results are no longer handled. */
    @Volatile
    var stopping = false

    private var started = false
    private var resultSinceCheck = false

    var isScanInProgress = false
        private set

    val bluetoothAdapter: BluetoothAdapter
        get() = context.getSystemService(BluetoothManager::class.java)!!.adapter

    val isBluetoothEnabled: Boolean
        get() = bluetoothAdapter.isEnabled

    abstract fun shouldStartScan(): Boolean

    abstract fun startScan(): Boolean

    abstract fun stopScan(): Boolean

    abstract fun stopIfActive()

    abstract fun requestStop()

    abstract fun enable()

    abstract fun disable()

    abstract fun onEnterBackground()

    abstract fun onEnterForeground()

    fun isScanning(): Boolean = isScanInProgress

    /** Lets the scanner scan, and starts it. */
    fun start() {
        started = true
        updateScan()
    }

    /** Stops the scan until [start] or [resume]. */
    fun reset() {
        started = false
        isScanInProgress = false
        requestStop()
    }

    /** Scans again once no reader holds the GATT connection. */
    fun resume() = start()

    /** Stops a running scan, then starts it again (in the current scan mode) if it may scan. */
    fun updateScan() {
        if (isScanInProgress) {
            isScanInProgress = false
            stopIfActive()
        }
        if (started && shouldStartScan()) {
            isScanInProgress = startScan()
            if (isScanInProgress) sink.onScanStarted()
        }
    }

    fun renewScan() = updateScan()

    /** Whether a result came since the last time this was asked. */
    fun hasRecentResults(): Boolean = resultSinceCheck.also { resultSinceCheck = false }

    fun handleResult(record: AdvertisementRecord) {
        resultSinceCheck = true
        sink.handleScanResult(record)
    }

    fun onReadersInRange() = enable()

    fun onNoReadersInRange() = disable()
}

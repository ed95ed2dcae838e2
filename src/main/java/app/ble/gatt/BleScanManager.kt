/*
 * Runs Android BLE scans filtered to the service UUIDs of the configured lock service codes, and
 * turns each scan result into an AdvertisementRecord passed to handleResult. enable and disable
 * set the enabled flag and call updateScan, and the flag picks between balanced and low-power
 * scanning in power-optimised mode. startScan builds filters and settings and stores its callback
 * so that stopScan can stop that same scan later. Callback results are reposted to runnableQueue,
 * so records are built and handled there, with each RSSI raised by a 0–10 level from the companion
 * table.
 */
package app.ble.gatt

import android.annotation.TargetApi
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid

import com.assaabloy.mobilekeys.api.ble.ScanMode
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

import java.util.Collections
import java.util.Comparator
import java.util.TreeMap

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
open class BleScanManager(
    context: Context,
    runnableQueue: RunnableQueue,
    scanEventSink: ScanEventSink,
    options: ScanOptions
) : BleScannerBase(context, runnableQueue, scanEventSink, options), ReaderEventSink {
    /**
     * Platform scan mode of the last scan that started. startScan compares it with the newly
     * resolved mode to decide whether a running scan can be left as it is.
     */
    var activeScanMode = 0
        private set
    var enabled = false
        private set
    private var scanCallback: ScanCallback? = null

    /**
     * Read from the adapter on every access, not cached. When it is null, startScan returns false
     * and stopScan keeps the stored callback.
     */
    private val bluetoothLeScanner: BluetoothLeScanner?
        get() {
            return bluetoothAdapter.getBluetoothLeScanner()
        }

    /**
     * For example, OPTIMIZE_POWER_CONSUMPTION with isEnabled false gives SCAN_MODE_LOW_POWER.
     * OPTIMIZE_PERFORMANCE ignores the flag. Any other mode throws UnsupportedOperationException,
     * which startScan catches and logs before returning false.
     */
    private fun resolveScanMode(isEnabled: Boolean): Int {
        return when (options.scanMode()) {
            ScanMode.OPTIMIZE_POWER_CONSUMPTION -> if (isEnabled) {
                ScanSettings.SCAN_MODE_BALANCED
            } else {
                ScanSettings.SCAN_MODE_LOW_POWER
            }
            ScanMode.OPTIMIZE_PERFORMANCE -> ScanSettings.SCAN_MODE_LOW_LATENCY
            else -> throw UnsupportedOperationException(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                    "",
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9481.toInt()).toChar(),
                    (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a0).toChar()
                )
            )
        }
    }

    override fun shouldStartScan(): Boolean {
        return isBluetoothEnabled && !isScanInProgress
    }

    override fun requestStop() {
        stopScan()
    }

    override fun stopIfActive() {
        stopScan()
    }

    @Throws(SecurityException::class)
    override fun stopScan(): Boolean {
        // The callback is copied to a local so that the null check and the stop call see the same
        // object. It is cleared only after the scanner is asked to stop. The method returns true
        // even when no scan was running.
        val callback = scanCallback
        if (callback != null) {
            val bluetoothLeScanner = bluetoothLeScanner
            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(callback)
                scanCallback = null
            }
        }
        return true
    }

    override fun startScan(): Boolean {
        val scanMode: Int
        try {
            scanMode = resolveScanMode(enabled)
            // A scan already running in the resolved mode is left untouched. A change of mode
            // falls through and starts a new scan with a new callback.
            if (isScanInProgress && scanMode == activeScanMode) {
                return false
            }
            val bluetoothLeScanner = bluetoothLeScanner
            if (bluetoothLeScanner != null) {
                val lockServiceCodeUuids: Map<Int, UuidPair> =
                    options.lockServiceCodeUuids()
                // One builder serves every filter. setServiceUuid replaces the previous UUID
                // before each build, so each filter holds one service UUID plus any other fields
                // set on the supplied builder. An empty map gives an empty filter list.
                val scanFilterBuilder: ScanFilter.Builder =
                    options.scanFilterBuilder() ?: ScanFilter.Builder()
                val values: Collection<UuidPair> = lockServiceCodeUuids.values
                val arrayList = ArrayList<ScanFilter>(values.size)
                for (scanFilterUuids in values) {
                    arrayList.add(
                        scanFilterBuilder.setServiceUuid(
                            ParcelUuid(scanFilterUuids.serviceUuid)
                        ).build()
                    )
                }
                // Settings from options take precedence, and then the resolved scanMode is not
                // applied to the scan. It is still recorded in activeScanMode.
                val scanSettings: ScanSettings =
                    options.scanSettings() ?: createSettingsBuilder(scanMode).build()
                val scanResultCallback: ScanCallback = ScanResultCallback()
                // Stored before the scan starts so that stopScan can reach it. If startScan
                // throws, the field keeps this callback.
                scanCallback = scanResultCallback
                bluetoothLeScanner.startScan(arrayList, scanSettings, scanResultCallback)
                activeScanMode = scanMode
                return true
            }
            return false
        } catch (e: SecurityException) {
            logger.warn("Scan start failed", e)
        } catch (e: Exception) {
            logger.warn("Scan start failed", e)
        }
        return false
    }

    override fun disable() {
        enabled = false
        updateScan()
    }

    override fun onEnterBackground() {
    }

    override fun onEnterForeground() {
    }

    override fun enable() {
        enabled = true
        updateScan()
    }

    /**
     * Open so that subclasses can change the settings. A report delay of zero asks for results one
     * by one through onScanResult rather than in batches.
     */
    open fun createSettingsBuilder(scanMode: Int): ScanSettings.Builder {
        return ScanSettings.Builder()
            .setScanMode(scanMode)
            .setReportDelay(0L)
    }

    /**
     * Orders results by ascending RSSI, so the weakest signal comes first.
     */
    private val rssiComparator: Comparator<ScanResult> =
        Comparator { scanResult: ScanResult, scanResult2: ScanResult ->
            scanResult.rssi - scanResult2.rssi
        }

    private inner class ScanResultCallback : ScanCallback() {
        override fun onBatchScanResults(list: MutableList<ScanResult>) {
            // Sorts the batch in place, so its results are posted weakest first.
            Collections.sort(list, rssiComparator)
            for (scanResult in list) {
                runnableQueue.post(object : Runnable {
                    override fun run() {
                        try {
                            val device: BluetoothDevice = scanResult.getDevice()
                            val address: String = device.getAddress()
                            val rssiLevel = rssiLevelForRssi(
                                scanResult.getRssi()
                            )
                            val timestamp = scanResult.getTimestampNanos()
                            // The scan record is asserted non-null. A null record throws
                            // NullPointerException, which the SecurityException handler does not
                            // catch.
                            val scanRecord: ScanRecord = scanResult.getScanRecord()!!
                            val advertisementRecord: AdvertisementRecord = AdvertisementRecord.create(
                                address,
                                scanResult.getRssi() + rssiLevel,
                                scanRecord.getBytes(),
                                timestamp / 1000000
                            )
                            this@BleScanManager.handleResult(advertisementRecord)
                            // The record is recycled as soon as handleResult returns, so
                            // handleResult must not keep a reference to it.
                            advertisementRecord.recycle()
                        } catch (throwable: SecurityException) {
                            // The result is dropped.
                        }
                    }
                })
            }
        }

        /**
         * The error code is ignored. Any failure only triggers updateScan.
         */
        override fun onScanFailed(errorCode: Int) {
            updateScan()
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            runnableQueue.post(object : Runnable {
                override fun run() {
                    try {
                        val device: BluetoothDevice = result.getDevice()
                        val rssiLevel = BleScanManager.rssiLevelForRssi(result.rssi)
                        val address: String = device.getAddress()
                        val timestamp = result.getTimestampNanos()
                        val record: ScanRecord = result.getScanRecord()!!
                        val advertisementRecord: AdvertisementRecord = AdvertisementRecord.create(
                            address, result.rssi + rssiLevel, record.bytes, timestamp / 1000000
                        )
                        // Same conversion as the batch path: the adjusted RSSI is the raw RSSI
                        // plus its level. For example, -50 plus level 7 gives -43.
                        handleResult(advertisementRecord)
                        advertisementRecord.recycle()
                    } catch (throwable: SecurityException) {
                        // The result is dropped.
                    }
                }
            })
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(BleScanManager::class.java)

        // RSSI thresholds mapped to a signal level from 0 to 10.
        private val rssiLevels: TreeMap<Int, Int> = TreeMap<Int, Int>().apply {
            put(-43, 10)
            put(-46, 9)
            put(-49, 8)
            put(-52, 7)
            put(-55, 6)
            put(-58, 5)
            put(-61, 4)
            put(-64, 3)
            put(-67, 2)
            put(-70, 1)
            put(Int.MIN_VALUE, 0)
        }

        // Level of the highest threshold strictly below the given RSSI.
        fun rssiLevelForRssi(rssi: Int): Int {
            // For example, an RSSI of -50 gives lowerEntry -52, level 7. -43 gives -46, level 9.
            // -40 gives -43, level 10. Anything at or below -70 gives level 0 while it stays above
            // Int.MIN_VALUE.
            return rssiLevels.lowerEntry(rssi).value
        }
    }
}

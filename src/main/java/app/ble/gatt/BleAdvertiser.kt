/*
 * Runs Bluetooth LE advertising from a ConnectionSettings snapshot. startAdvertising arms a
 * ten-minute queue timer and starts one connectable advertisement per configured channel. When
 * timed beacons are enabled, it also starts one non-connectable beacon per channel. Each platform
 * start call gets its own AdvertiseCallback, and these are kept in lists so the stop paths can
 * pass the same objects back to the platform advertiser. The callbacks report success or failure
 * to the base class hooks, and when the timer fires, accept restarts advertising only if the base
 * class still reports it active.
 */
package app.ble.gatt

import android.annotation.TargetApi
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.util.AdvertisementErrorCodeUtils
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.mobilekeys.common.tools.StringUtils
import org.slf4j.LoggerFactory
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

/**
 * BLE advertiser implementation using Android's BluetoothLeAdvertiser API.
 */
@TargetApi(21)
class BleAdvertiser internal constructor(
    context: Context,
    queue: RunnableQueue,
    connectionSettings: ConnectionSettings,
    stateStore: AdvertiserState
) : BleAdvertiserBase(queue, context, connectionSettings, stateStore), TimerCallback<Any> {

    /**
     * Cached platform advertiser, filled on the first read of the advertiser property and reused
     * after that.
     */
    private var leAdvertiser: BluetoothLeAdvertiser? = null
    /**
     * Callbacks from the latest timed start, one per channel; each start replaces the list rather
     * than appending to it.
     */
    private var timedCallbacks: List<AdvertiseCallback> = emptyList()
    /**
     * Callbacks from the latest connectable start, in channel order; stopConnectableAdvertising
     * walks this list.
     */
    private var connectableCallbacks: List<AdvertiseCallback> = emptyList()

    /** Timer started together with advertising and cancelled when advertising stops. */
    private val timeoutScheduler: QueueTimer<Any>

    /**
     * The timer is created only on API 21 or later; on older platforms the constructor throws a
     * RuntimeException, so every instance has a timer.
     */
    init {
        if (Build.VERSION.SDK_INT >= 21) {
            timeoutScheduler = QueueTimer(queue, this, ADVERTISE_TIMEOUT_MILLIS)
        } else {
            throw RuntimeException(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                    "",
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6c9).toChar(),
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012995.toInt()).toChar()
                )
            )
        }
    }

    /**
     * Timer callback, run ADVERTISE_TIMEOUT_MILLIS after timeoutScheduler is scheduled; the
     * argument is ignored.
     */
    override fun accept(o: Any?) {
        // only restart while advertising is still active
        if (isAdvertisingActive) {
            restartAdvertising()
        }
    }

    /**
     * Resolves the advertiser from the adapter on first use and throws IllegalStateException if
     * the adapter returns none, so a successful read is non-null and the !! uses below depend on
     * that.
     */
    private val advertiser: BluetoothLeAdvertiser?
        get() {
            if (leAdvertiser == null) {
                leAdvertiser = bluetoothManager.adapter.bluetoothLeAdvertiser
                    ?: throw IllegalStateException(
                        u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                            "",
                            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac691).toChar(),
                            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc944f.toInt()).toChar(),
                            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9469.toInt()).toChar()
                        )
                    )
            }
            return leAdvertiser
        }

    /**
     * Callback for non-connectable beacon starts; success goes to onTimedStarted and failure to
     * onTimedFailed.
     */
    inner class TimedCallback : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            this@BleAdvertiser.onTimedStarted()
            BleAdvertiser.LOGGER
        }

        override fun onStartFailure(errorCode: Int) {
            BleAdvertiser.LOGGER
            AdvertisementErrorCodeUtils.asString(errorCode)
            this@BleAdvertiser.onTimedFailed()
        }
    }

    /**
     * Callback for connectable starts; success goes to onConnectableStarted and failure to
     * onConnectableFailed.
     */
    inner class ConnectableCallback : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            this@BleAdvertiser.onConnectableStarted()
            BleAdvertiser.LOGGER
        }

        override fun onStartFailure(errorCode: Int) {
            BleAdvertiser.LOGGER
            AdvertisementErrorCodeUtils.asString(errorCode)
            this@BleAdvertiser.onConnectableFailed()
        }
    }

    /**
     * Builds connectable settings and a service UUID for each channel, then starts one
     * advertisement per channel. In legacy mode the manufacturer payload goes into the advertise
     * packet itself. Otherwise the payload from buildPayload goes into a separate scan response,
     * and the advertise packet keeps only the name, TX power and service UUID.
     */
    private fun startConnectableAdvertising() {
        val params = connectionSettings

        // NOTE: Only set the Bluetooth adapter name if the device name is set.
        if (!params.deviceName.isNullOrEmpty()) {
            // Renaming the adapter sets the name that is broadcast when setIncludeDeviceName is
            // true below; both depend on the device name being non-empty.
            bluetoothManager.adapter.name = params.deviceName
        }

        val callbacks = mutableListOf<AdvertiseCallback>()
        val channels = params.channels
        for (i in channels.indices) {
            // build the android beans that control advertising
            val channel = channels[i].toInt()

            // always connectable
            val settingsBuilder = AdvertiseSettings.Builder()
                .setAdvertiseMode(params.advertiseMode)
                .setConnectable(true)
                .setTxPowerLevel(params.txPowerLevel)
            val settings = settingsBuilder.build()
            // Each channel yields its own UUID, so three channels give three advertisements with
            // three service UUIDs.
            val serviceUuid = BleAdvertisingParams.addressToUuid(params.address, channel)

            val dataBuilder = AdvertiseData.Builder()
                .setIncludeDeviceName(!StringUtils.isEmpty(params.deviceName))
                .setIncludeTxPowerLevel(true)
                .addServiceUuid(ParcelUuid(serviceUuid))

            // A fresh callback is needed for each start, because stopping requires the exact
            // instance passed to startAdvertising.
            val callback = ConnectableCallback()

            // start advertising
            if (params.isLegacy) {
                val payloadBytes = BleAdvertisingParams.deriveBytes(params.openingTypes, params.firstRssiLevel)
                dataBuilder.addManufacturerData(params.manufacturerId, payloadBytes)
                val advertiseData = dataBuilder.build()
                serviceUuid.toString()
                HexUtils.toHex(payloadBytes)
                advertiser!!.startAdvertising(settings, advertiseData, callback)
            } else {
                val advertiseData = dataBuilder.build()
                val payloadBytes = BleAdvertisingParams.buildPayload(
                    params.openingTypes, params.firstRssiLevel, params.secondRssiLevel,
                    params.thirdRssiLevel, params.fourthRssiLevel, params.isEnabled,
                    params.isSecure, params.isLegacy, params.isRetryEnabled,
                    params.scanDuration, params.batchSize
                )
                serviceUuid.toString()
                HexUtils.toHex(payloadBytes)
                val scanResponseData = AdvertiseData.Builder()
                        .addManufacturerData(connectionSettings.manufacturerId, payloadBytes)
                        .build()
                advertiser!!.startAdvertising(settings, advertiseData,
                        scanResponseData, callback)
            }

            callbacks.add(callback)
        }
        // The list is assigned only after the loop completes; if a start throws partway through,
        // the previous list stays in place.
        connectableCallbacks = callbacks
    }

    private fun stopConnectableAdvertising() {
        // yes, you need all the objects that were passed into start, to call stop
        for (callback in connectableCallbacks) {
            // Null-safe access here, unlike the start paths; the getter still throws if the
            // adapter offers no advertiser.
            advertiser?.let { adv ->
                adv.stopAdvertising(callback)
            }
        }
        // The base class is notified only after a stop has been issued for every stored callback.
        super.onConnectableStopped()
    }

    /**
     * Starts one non-connectable beacon per channel, each carrying a manufacturer payload built
     * from the token and the channel.
     */
    private fun startTimedAdvertising() {
        val params = connectionSettings

        // NOTE: the device name is always set here
        bluetoothManager.adapter.name = params.deviceName

        val callbacks = mutableListOf<AdvertiseCallback>()
        val channels = params.channels
        for (i in channels.indices) {
            val channel = channels[i].toInt()

            // setTimeout takes milliseconds, so each beacon ends on its own after 60 seconds,
            // while the queue timer runs for ten minutes.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(params.advertiseMode)
                .setConnectable(false)          // all timed advertisements are non-connectable
                .setTimeout(60000)
                .setTxPowerLevel(params.txPowerLevel)
                .build()

            val data = buildBeaconData(params, channel)

            val callback = TimedCallback()

            advertiser!!.startAdvertising(settings, data, callback)

            callbacks.add(callback)
        }
        timedCallbacks = callbacks
    }

    private fun buildBeaconData(params: ConnectionSettings, channel: Int): AdvertiseData  {
        // UUID derived from the token and channel; its 16 bytes follow the two prefix bytes at
        // offsets 2 to 17.
        val uuid = BleAdvertisingParams.tokenToUuid(params.token, channel)
        val uuidList = uuid.bytes

        // 2-byte prefix, UUID bytes, first 4 bytes of the major and minor, 1 trailing byte
        val payload = ByteBuffer.allocate(23)
        // Fixed two-byte prefix, written at offsets 0 and 1 before the UUID.
        payload.put(2.toByte())
        payload.put(0x15.toByte())
        uuidList.forEach { b -> payload.put(b)
            }
        // beaconMajorMinor is parsed as hex and at most four bytes are kept; for example, eight
        // hex digits give four bytes at offsets 18 to 21, which leaves measured power at offset
        // 22.
        HexUtils.toBytes(params.beaconMajorMinor).take(4).forEach { b -> payload.put(b)
            }
        val measuredPower = 0xB5.toByte()
        payload.put(measuredPower)

        // array() returns the whole 23-byte backing array regardless of the buffer position.
        val advertiseData = AdvertiseData.Builder()
            .addManufacturerData(0x4c, payload.array())
            .build()
        return advertiseData
    }

    /**
     * Mirrors stopConnectableAdvertising for the timed callbacks, then notifies onTimedStopped.
     */
    private fun stopTimedAdvertising() {
        // yes, you need all the objects that were passed into start, to call stop
        for (callback in timedCallbacks) {
            advertiser?.let { adv ->
                adv.stopAdvertising(callback)
            }
        }
        super.onTimedStopped()
    }

    /**
     * Cancels the timer first so it cannot trigger a restart during the stop, then stops
     * connectable and timed advertising in that order; the result is always true.
     */
    override fun stopAdvertising(): Boolean {
        timeoutScheduler.cancel()

        // stop sending out the beacon signals
        stopConnectableAdvertising()
        stopTimedAdvertising()
        return true
    }

    /**
     * Schedules the timer before starting, so a restart comes ADVERTISE_TIMEOUT_MILLIS later.
     * Connectable advertising always starts, and timed beacons start only when enabled. The result
     * is true whatever the callbacks later report, since they arrive asynchronously.
     */
    override fun startAdvertising():Boolean {
        // start the timed cleanup
        timeoutScheduler.schedule(Unit)

        startConnectableAdvertising()
        if (connectionSettings.isTimedBeaconEnabled) {
            startTimedAdvertising()
        }
        return true
    }

    override fun isSupported(): Boolean {
        // must be bluetooth le
        return BleSupportHelper.isBleEnabled(context, true)
    }

    companion object {
        private val LOGGER = LoggerFactory.getLogger(BleAdvertiser::class.java)

        /**
         * Ten minutes, or 600000 ms, passed to the QueueTimer as its delay.
         */
        private val ADVERTISE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10)
    }
}

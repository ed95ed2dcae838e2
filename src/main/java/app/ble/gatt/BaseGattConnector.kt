/*
 * Drives one Bluetooth LE GATT client session from opening the link through data exchange, and
 * reports every state change to a SessionStateListener. connect opens the link through the
 * subclass's connectGatt. GATT events then move the session through onConnectionStateChange,
 * onConnected and discoverServices, then onServicesDiscovered, an optional MTU step ending in
 * onMtuChanged, and finally subscribeToNotifications. After the notification descriptor is
 * written, receiveNext and onDataReceived alternate: each incoming packet goes to the
 * ConnectionHandler, then the handler's next chunk is written if it has one. Disconnects while
 * state.canReconnect() holds are retried up to MAX_RETRIES attempts, and close resets every
 * per-connection field so a later connect starts from scratch.
 */
package app.ble.gatt

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.SearchManager
import android.app.UiModeManager
import android.app.job.JobScheduler
import android.app.usage.NetworkStatsManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaRouter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager

import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.common.tools.HexUtils

import java.util.UUID

import kotlin.reflect.KClass

import org.slf4j.LoggerFactory

/**
 * Subclasses supply the platform calls: opening the GATT link, requesting connection priority,
 * applying a negotiated MTU and deciding whether to negotiate one. services maps an index to a
 * service/characteristic UuidPair, and the first entry the device exposes fixes serviceIndex for
 * the session.
 */
abstract class BaseGattConnector(

    /**
     * The context
     */
    private val context: Context,

    /**
     * The dispatcher handed to each GATT callback
     */
    private val dispatcher: RunnableQueue,

    /**
     * The service UUIDs
     */
    private val services: Map<Int, UuidPair>,

    /**
     * The reader event source
     */
    private val monitor: SessionStateListener,

    /**
     * The transmit options for a connection
     */
    val timers: BleTimers,

    /**
     * When the connection priority is asked for
     */
    private val priorityTiming: BleTimers.PriorityTiming
) : GattCallback, GattSessionManager {

    private val log = LoggerFactory.getLogger(BaseGattConnector::class.java)

    /**
     * Key into services chosen by findServiceIndex. It stays -1 until discovery succeeds, so
     * serviceUuid and characteristicUuid fail on their !! if read earlier, unless services happens
     * to hold a -1 key.
     */
    private var serviceIndex: Int = -1

    /**
     * Connection attempts left. connect decrements it before each attempt, and close or exhausted
     * retries restore MAX_RETRIES. With 3: the first connect leaves 2, a reconnectable drop
     * retries and leaves 1, a second drop pauses 200 ms and retries, leaving 0, and a third drop
     * gives up with an exception.
     */
    private var retryCount = MAX_RETRIES

    // the GATT client
    private var gatt: BluetoothGatt? = null

    // characteristic to write to
    private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * Callback built fresh by each connect attempt and dropped by close.
     */
    private var session: GattClientCallback? = null

    /**
     * The overall state of the BluetoothGatt session.
     */
    var state = SessionState.CLOSED
        set(sessionState) {
            field = sessionState
            // Every assignment is forwarded to the monitor, even one that repeats the current
            // value, so the order of state writes in this class is the order listeners observe.
            monitor.onSessionStateChanged(sessionState)
        }

    /**
     * The device we are handling.
     */
    final override var device: BleSession? = null
        /**
         * Set only once connectGatt has returned a client, and cleared by close; isSameDevice
         * matches incoming events against its address.
         */
        private set

    /**
     * The connection handler for the device.
     */
    var connection: ConnectionHandler? = null
        /**
         * Assigned at the start of connect even when connection.start then refuses. It is released
         * and cleared by close, or when connectGatt returns null.
         */
        private set

    /**
     * True until SessionState.isFinal() reports a final state; after that, onConnectionStateChange
     * and onServicesDiscovered ignore their events.
     */
    override val isActive: Boolean
        get() = !state.isFinal()

    /**
     * Returns false without touching state when the handler refuses to start for this device.
     * Otherwise it moves to CONNECTING, spends one retry and opens the link. A null client from
     * connectGatt undoes the attempt (handler released and cleared, state CLOSED) and also returns
     * false, but the spent retry is not given back.
     */
    override fun connect(device: BleSession, connection: ConnectionHandler): Boolean {
        device.address()
        this.connection = connection
        if (connection.start(device)) {
            state = SessionState.CONNECTING
            val bluetoothDevice = getRemoteDevice(context, device.address())
            session = createCallback()
            // The attempt is counted before it is made, so handleDisconnect and onConnected see
            // the attempts already used.
            retryCount--
            val newGatt = connectGatt(bluetoothDevice, session!!)
            return if (newGatt == null) {
                connection.release()
                this.connection = null
                state = SessionState.CLOSED
                false
            } else {
                gatt = newGatt
                this.device = device
                // With WHEN_CONNECTING the priority is requested on the fresh client at once; with
                // WHEN_CONNECTED it waits for onConnected. For any other timing, neither request
                // is made here.
                if (priorityTiming == BleTimers.PriorityTiming.WHEN_CONNECTING) {
                    requestConnectionPriority(newGatt, timers.connectionPriority)
                }
                true
            }
        } else {
            return false
        }
    }

    /**
     * A null return is treated by connect as a failed attempt.
     */
    abstract fun connectGatt(device: BluetoothDevice, gattCallback: GattClientCallback) : BluetoothGatt?

    override fun disconnect() {
        // Does nothing without an open client. The 100 ms pause comes before DISCONNECTING is set
        // and before the disconnect request. An interrupt during the pause skips both steps, and a
        // RuntimeException from the stack ends the call without rethrowing.
        gatt?.let {
            try {
                Thread.sleep(100)
                state = SessionState.DISCONNECTING
                it.disconnect()
            } catch (e: RuntimeException) {
            } catch (e: InterruptedException) {
            }
        }
    }

    /**
     * With no client it returns false and leaves every field and the state unchanged. With a
     * client, the finally block always clears the client, callback, device and handler, releases
     * the handler, restores the retry budget and ends in CLOSED. The return is false only if
     * closing threw. Priority is set back to balanced while the client is still open.
     */
    override fun close(): Boolean {
        gatt?.let {
            return try {
                requestConnectionPriority(it, BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
                it.close()
                true
            } catch (e: RuntimeException) {
                false
            } finally {
                gatt = null
                session = null
                device = null
                connection?.release()
                connection = null
                retryCount = MAX_RETRIES
                state = SessionState.CLOSED
            }
        }
        return false
    }

    /**
     * Sends the next pending data, or waits for a response.
     */
    private fun receiveNext(gatt: BluetoothGatt) {
        // Without a handler there is nothing to drive, so the call just returns. sendData is
        // reached only from here, and this runs only from onDescriptorWritten and onDataReceived,
        // so at most one chunk is written per descriptor completion or incoming packet.
        val protocol = connection ?: return

        if (protocol.hasDataToSend()) {
            // send the next pending data
            sendData(gatt, protocol.nextDataToSend())
        } else {
            // Nothing left to send, so the session now waits for the device's next notification.
            state = SessionState.RECEIVE
        }
    }

    /**
     * Used to write a command to the reader device
     *
     * @param gatt the BluetoothGatt client - device
     * @param data the data to send to the device
     */
    private fun sendData(gatt: BluetoothGatt, data: ByteArray) {
        // TRANSMIT is reported before the write is tried, so listeners see it even when the write
        // then fails.
        state = SessionState.TRANSMIT
        // characteristic is set only by subscribeToNotifications; sending before that throws a
        // GattException instead of writing.
        characteristic?.let {
            it.value = data
            val success = gatt.writeCharacteristic(it)

            val hex = HexUtils.toHex(data)
            // A false return means the write was not initiated; the exception message ends with
            // the hex of the rejected data.
            if (!success) {
                throw GattException(StringDecoder.decryptWithKey("", (CharCodeA.key() xor 0xeaac68d).toChar(), (CharCodeD.key() xor 0x55f0d51f).toChar(), (CharCodeD.key() xor 0x55f0d5a6).toChar()) + hex, true)
            }
        } ?: throw GattException(StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d57c).toChar(), (CharCodeD.key() xor 0x55f0d546).toChar(), (CharKeySource.key() xor 0xf5012995.toInt()).toChar()), true)
    }

    /**
     * Ignores events for any other device address, and events arriving after the session reached a
     * final state. A successful connect leads to onConnected. A disconnect while
     * state.canReconnect() holds goes to handleDisconnect, and any other disconnect goes to
     * onConnectionLost. A connected report with a failing status, or any other new state, changes
     * nothing here.
     */
    fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (this.isSameDevice(gatt)) {
            if (isActive) {
                state.toString()
                GattErrors.connectionStateToString(newState)

                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    onConnected(gatt)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && state.canReconnect()) {
                    handleDisconnect(status)
                } else {
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        onConnectionLost(status)
                    } else {
                        val message = StringDecoder.decryptWithShortKey("", (CharCodeD.key() xor 0x55f0d506).toChar(), (CharCodeD.key() xor 0x55f0d5a5).toChar()) + newState
                    }
                }
            }
        }
    }

    /**
     * Handles the case when we have successfully connected to the device
     *
     * @param gatt the GATT client for the connection
     */
    private fun onConnected(gatt: BluetoothGatt) {
        // Reports CONNECTED and raises priority for WHEN_CONNECTED. It then passes the monitor the
        // remaining retry count and starts service discovery.
        state = SessionState.CONNECTED
        if (priorityTiming == BleTimers.PriorityTiming.WHEN_CONNECTED) {
            requestConnectionPriority(gatt, timers.connectionPriority)
        }
        // retryCount is the budget left after this attempt, e.g. 2 when the first try of a fresh
        // cycle connects with MAX_RETRIES of 3.
        monitor.onSessionRequest(device, retryCount)
        discoverServices(gatt)
    }

    /**
     * Handles the case when we have disconnected from the device but we can try again
     *
     * @param status     the disconnect status
     */
    private fun handleDisconnect(status: Int) {
        // Needs a client, a handler and a device, and does nothing if any is missing. The handler
        // is released because connect starts it again. The old client is disconnected and closed
        // before connect opens a new one and overwrites gatt.
        val gatt = this.gatt
        val connection = this.connection
        if (gatt != null && connection != null) {
            val device = this.device
            if (device != null) {
                if (retryCount > 0) {
                    GattErrors.gattConnectionStatusToMessage(status)
                    connection.release()
                    gatt.disconnect()
                    gatt.close()
                    // try to pause for a time before reconnecting
                    if (retryCount == 1) {
                        try {
                            Thread.sleep(200)
                        } catch (e: InterruptedException) {
                        }

                    }
                    connect(device, connection)
                } else {
                    // Out of attempts: DISCONNECTED is reported and the budget restored before the
                    // exception is thrown, so a later connect again gets MAX_RETRIES attempts. The
                    // message includes MAX_RETRIES.
                    state = SessionState.DISCONNECTED
                    retryCount = MAX_RETRIES
                    throw GattException(StringDecoder.decryptWithShortKey("", (CharCodeOne.key() xor 0x9cbc940b.toInt()).toChar(), (CharCodeA.key() xor 0xeaac60e).toChar()) + MAX_RETRIES + StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d581).toChar(), (CharKeySource.key() xor 0xf50129f7.toInt()).toChar(), (CharCodeA.key() xor 0xeaac60f).toChar()), true)
                }
            }
        }
    }

    /**
     * Handles the case when we have disconnected from the device
     *
     * @param status     the disconnect status
     */
    private fun onConnectionLost(status: Int) {
        // A GATT_SUCCESS status is reported as a normal session close, anything else as a device
        // state change; both carry the state from before DISCONNECTED. close then sets CLOSED, so
        // listeners see DISCONNECTED followed by CLOSED.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            monitor.onSessionClosed(device, state)
        } else {
            monitor.onDeviceStateChanged(device, state)
        }
        state = SessionState.DISCONNECTED
        close()
    }

    /**
     * Discovers the services (Service UUIDs) exposed by device
     *
     * @param gatt the GATT client for the connection
     */
    private fun discoverServices(gatt: BluetoothGatt) {
        // This only starts discovery. DISCOVERING is set when it starts, the result arrives in
        // onServicesDiscovered, and a false return throws.
        val success = gatt.discoverServices()
        if (success) {
            state = SessionState.DISCOVERING
        } else {
            throw GattException(StringDecoder.decryptWithShortKey("", (CharKeySource.key() xor 0xf5012935.toInt()).toChar(), (CharCodeD.key() xor 0x55f0d5a2).toChar()), true)
        }
    }

    /**
     * The status is not checked; the service lookup decides the outcome. findServiceIndex throws
     * before DISCOVERED is set when none of the configured services is present. When
     * shouldSubscribe returns true, subscription is left to onMtuChanged.
     */
    fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (isActive) {
            val message = GattErrors.gattStatusToMessage(status)

            findServiceIndex(gatt)
            state = SessionState.DISCOVERED

            if (!shouldSubscribe(gatt)) {
                subscribeToNotifications(gatt)
            }
        }
    }

    /**
     * Finds the index of the service supported by the device.
     *
     * @param gatt the GATT client for the connection
     */
    private fun findServiceIndex(gatt: BluetoothGatt) {
        // Stops at the first entry, in the map's iteration order, whose service the device
        // exposes. When the device offers several configured services, that order decides which
        // one is used.
        for ((key, value) in services) {
            val service = gatt.getService(value.serviceUuid)
            if (service != null) {
                // get the index of the service
                this.serviceIndex = key
                return
            }
        }
        throw GattException(StringDecoder.decryptWithKey("", (CharKeySource.key() xor 0xf50129e6.toInt()).toChar(), (CharCodeA.key() xor 0xeaac697).toChar(), (CharCodeD.key() xor 0x55f0d5a3).toChar()))
    }

    /**
     * Subscribes to notifications from the device.
     *
     * @param gatt the GATT client for the connection
     */
    private fun subscribeToNotifications(gatt: BluetoothGatt) {
        // Uses the characteristic of the pair picked by serviceIndex. It keeps that characteristic
        // for sendData, then enables notifications locally and writes the enable value to the
        // CLIENT_CONFIG_UUID descriptor. The descriptor write finishes later, and
        // onDescriptorWritten then continues with receiveNext.
        val characteristic2 = characteristicUuid
        val service = gatt.getService(serviceUuid)

        val characteristic = service.getCharacteristic(characteristic2)
        if (characteristic == null) {
            throw GattException(StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d505).toChar(), (CharCodeD.key() xor 0x55f0d5c3).toChar(), (CharCodeA.key() xor 0xeaac60d).toChar()) + characteristic2, true)
        } else {
            // prepare for TX
            this.characteristic = characteristic
            // No-response writes give sendData no acknowledgement per write; the next chunk goes
            // out only after the device's next notification reaches onDataReceived.
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

            // Subscribe for notifications
            val uuid = StringDecoder.decryptWithKey("", (CharKeySource.key() xor 0xf50129c3.toInt()).toChar(), (CharCodeD.key() xor 0x55f0d513).toChar(), (CharCodeOne.key() xor 0x9cbc946e.toInt()).toChar()) + characteristic2
            // Enabling locally is not enough for the device to start sending, so the descriptor
            // write below asks the device itself.
            gatt.setCharacteristicNotification(characteristic, true)

            val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID)
            val descriptorInfo = StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d51f).toChar(), (CharCodeA.key() xor 0xeaac688).toChar(), (CharCodeA.key() xor 0xeaac609).toChar()) + descriptor.characteristic.uuid

            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

            val writeResult = gatt.writeDescriptor(descriptor)
            val uuid2 = StringDecoder.decryptWithShortKey("", (CharCodeD.key() xor 0x55f0d541).toChar(), (CharCodeOne.key() xor 0x9cbc9468.toInt()).toChar()) + writeResult

            // A false write result throws before SUBSCRIBING is set.
            if (!writeResult) {
                throw GattException(StringDecoder.decryptWithKey("", (CharKeySource.key() xor 0xf501293d.toInt()).toChar(), (CharCodeOne.key() xor 0x9cbc9469.toInt()).toChar(), (CharCodeOne.key() xor 0x9cbc9469.toInt()).toChar()) + CLIENT_CONFIG_UUID.toString())
            }
            state = SessionState.SUBSCRIBING
        }
    }

    /**
     * Requests the connection priority
     *
     * @param gatt     the GATT client for the connection
     * @param priority the BluetoothGatt priority value
     */
    abstract fun requestConnectionPriority(gatt: BluetoothGatt, priority: Int)

    /**
     * Checks neither status nor device. The reported mtu is applied as given, and then
     * subscription follows; this is the second route into subscribeToNotifications besides
     * onServicesDiscovered.
     */
    fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // apply the MTU to the connector
        applyMtu(mtu)

        state = SessionState.MTU_UPDATED

        // configure notifications
        subscribeToNotifications(gatt)
    }

    /**
     * Packets from another address are dropped, and without a handler the packet is ignored. For
     * the current device the handler is marked as having received and is given the bytes.
     * receiveNext then either writes the handler's next chunk or sets RECEIVE.
     */
    fun onDataReceived(gatt: BluetoothGatt, data: ByteArray) {
        if (isSameDevice(gatt)) {
            connection?.let {
                it.markReceived()

                val hex = HexUtils.toHex(data)
                // process the response data
                it.processData(data)

                receiveNext(gatt)
            }
        } else {
            val message = StringDecoder.decryptWithKey("", (CharCodeA.key() xor 0xeaac64c).toChar(), (CharCodeD.key() xor 0x55f0d532).toChar(), (CharKeySource.key() xor 0xf5012993.toInt()).toChar()) + HexUtils.toHex(data) + StringDecoder.decryptWithShortKey("", (CharKeySource.key() xor 0xf501291c.toInt()).toChar(), (CharCodeD.key() xor 0x55f0d5a1).toChar())
        }
    }

    /**
     * Before connect succeeds, device is null, so the comparison is false and events are treated
     * as foreign.
     */
    private fun isSameDevice(gatt: BluetoothGatt): Boolean {
        return gatt.device.address == device?.address()
    }

    /**
     * Applies the negotiated MTU.
     *
     * @param mtu the new MTU
     */
    abstract fun applyMtu(mtu: Int)

    /**
     * Requests an MTU change when needed; returns false when notifications should be subscribed right away.
     */
    abstract fun shouldSubscribe(gatt: BluetoothGatt): Boolean

    /**
     * Continues the session after the notification descriptor write, without looking at which
     * descriptor was written or its status.
     */
    fun onDescriptorWritten(gatt: BluetoothGatt) {
        receiveNext(gatt)
    }

    /**
     * Only failures on the current client are handled. The device is captured and then reported
     * with whatever state disconnect left, which is DISCONNECTING unless the pause was
     * interrupted. close is not called here.
     */
    override fun onGattFailure(gatt: BluetoothGatt, exception: GattException) {
        this.gatt?.let {
            if (it == gatt) {
                val device = this.device
                disconnect()
                monitor.onDeviceStateChanged(device, state)
            }
        }
    }

    fun getContext(): Context {
        return context
    }

    /** The GATT options the connection is opened with. */
    fun connectionOptions(): ConnectionOptions = timers

    /**
     * serviceClass is fixed to BluetoothManager::class, so the when takes that branch. The service
     * it returns is cast to BluetoothManager, and its adapter resolves the address; an invalid
     * address makes getRemoteDevice throw IllegalArgumentException.
     */
    private fun getRemoteDevice(context: Context, deviceAddress: String): BluetoothDevice {
        val getSystemService: (String) -> Any? = context.applicationContext::getSystemService
        val serviceClass: KClass<*> = BluetoothManager::class
        // resolve the system service name for the requested manager type
        val service = when (serviceClass) {
            PowerManager::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeOne.key() xor 0x9cbc94fe.toInt()).toChar(), (CharCodeD.key() xor 0x55f0d5c4).toChar(), (CharCodeOne.key() xor 0x9cbc946c.toInt()).toChar()))
            WindowManager::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeOne.key() xor 0x9cbc9486.toInt()).toChar(), (CharKeySource.key() xor 0xf501293f.toInt()).toChar(), (CharCodeD.key() xor 0x55f0d5a1).toChar()))
            LayoutInflater::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeA.key() xor 0xeaac626).toChar(), (CharKeySource.key() xor 0xf5012956.toInt()).toChar(), (CharCodeA.key() xor 0xeaac60d).toChar()))
            ActivityManager::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeA.key() xor 0xeaac6c9).toChar(), (CharCodeD.key() xor 0x55f0d569).toChar(), (CharCodeD.key() xor 0x55f0d5a0).toChar()))
            AlarmManager::class -> getSystemService(StringDecoder.decryptWithShortKey("", (CharCodeA.key() xor 0xeaac60c).toChar(), (CharKeySource.key() xor 0xf5012996.toInt()).toChar()))
            NotificationManager::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d5ad).toChar(), (CharCodeA.key() xor 0xeaac62d).toChar(), (CharCodeA.key() xor 0xeaac60f).toChar()))
            KeyguardManager::class -> getSystemService(StringDecoder.decryptWithShortKey("", (CharCodeA.key() xor 0xeaac653).toChar(), (CharCodeOne.key() xor 0x9cbc946e.toInt()).toChar()))
            LocationManager::class -> getSystemService(StringDecoder.decryptWithShortKey("", (CharKeySource.key() xor 0xf5012942.toInt()).toChar(), (CharKeySource.key() xor 0xf5012992.toInt()).toChar()))
            SearchManager::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeA.key() xor 0xeaac676).toChar(), (CharCodeOne.key() xor 0x9cbc94c3.toInt()).toChar(), (CharCodeA.key() xor 0xeaac60e).toChar()))
            Vibrator::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d5f1).toChar(), (CharCodeOne.key() xor 0x9cbc9484.toInt()).toChar(), (CharKeySource.key() xor 0xf5012995.toInt()).toChar()))
            ConnectivityManager::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeOne.key() xor 0x9cbc948e.toInt()).toChar(), (CharCodeOne.key() xor 0x9cbc9448.toInt()).toChar(), (CharCodeA.key() xor 0xeaac60e).toChar()))
            WifiManager::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d59f).toChar(), (CharCodeD.key() xor 0x55f0d5c0).toChar(), (CharKeySource.key() xor 0xf5012991.toInt()).toChar()))
            AudioManager::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d5df).toChar(), (CharCodeA.key() xor 0xeaac684).toChar(), (CharCodeD.key() xor 0x55f0d5a0).toChar()))
            MediaRouter::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d5c8).toChar(), (CharKeySource.key() xor 0xf50129bb.toInt()).toChar(), (CharCodeOne.key() xor 0x9cbc9469.toInt()).toChar()))
            TelephonyManager::class -> getSystemService(StringDecoder.decryptWithShortKey("", (CharCodeA.key() xor 0xeaac6ab).toChar(), (CharCodeOne.key() xor 0x9cbc9468.toInt()).toChar()))
            InputMethodManager::class -> getSystemService(StringDecoder.decryptWithShortKey("", (CharCodeOne.key() xor 0x9cbc946c.toInt()).toChar(), (CharCodeA.key() xor 0xeaac602).toChar()))
            UiModeManager::class -> getSystemService(StringDecoder.decryptWithShortKey("", (CharKeySource.key() xor 0xf50129f0.toInt()).toChar(), (CharCodeOne.key() xor 0x9cbc946f.toInt()).toChar()))
            DownloadManager::class -> getSystemService(StringDecoder.decryptWithShortKey("", (CharCodeA.key() xor 0xeaac6be).toChar(), (CharCodeOne.key() xor 0x9cbc946c.toInt()).toChar()))
            BluetoothManager::class -> getSystemService(StringDecoder.decryptWithShortKey("", (CharCodeOne.key() xor 0x9cbc949b.toInt()).toChar(), (CharCodeOne.key() xor 0x9cbc9464.toInt()).toChar()))
            BatteryManager::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeOne.key() xor 0x9cbc9499.toInt()).toChar(), (CharCodeOne.key() xor 0x9cbc9413.toInt()).toChar(), (CharCodeD.key() xor 0x55f0d5a4).toChar()))
            JobScheduler::class -> getSystemService(StringDecoder.decryptWithShortKey("", (CharCodeOne.key() xor 0x9cbc941d.toInt()).toChar(), (CharKeySource.key() xor 0xf5012994.toInt()).toChar()))
            SubscriptionManager::class -> getSystemService(StringDecoder.decryptWithShortKey("", (CharCodeD.key() xor 0x55f0d561).toChar(), (CharCodeD.key() xor 0x55f0d5a0).toChar()))
            NetworkStatsManager::class -> getSystemService(StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d53c).toChar(), (CharCodeA.key() xor 0xeaac67f).toChar(), (CharCodeA.key() xor 0xeaac608).toChar()))
            else -> throw UnsupportedServiceException(BluetoothManager::class.simpleName!!)
        }
        return (service as BluetoothManager).adapter.getRemoteDevice(deviceAddress)
    }

    /**
     * Creates the GATT callback for a new connection
     */
    private fun createCallback(): GattClientCallback {
        // Each attempt gets a new callback built with the dispatcher and this connector.
        return GattClientCallback(dispatcher, this)
    }

    /**
     * The service UUID depending on the index
     */
    private val serviceUuid: UUID
        get() = services[serviceIndex]!!.serviceUuid

    /**
     * The characteristic UUID depending on the index
     */
    private val characteristicUuid: UUID
        get() = services[serviceIndex]!!.characteristicUuid

    /**
     * MAX_RETRIES is the number of attempts in one connect cycle. CLIENT_CONFIG_UUID is parsed
     * once when the class loads and is the descriptor subscribeToNotifications writes.
     */
    companion object {
        /**
         * The maximum number of attempts to retry connecting to a device
         */
        private const val MAX_RETRIES = 3

        /**
         * The UUID used in the procedure to enable notifications
         */
        private val CLIENT_CONFIG_UUID = UUID.fromString(StringDecoder.decryptWithKey("", (CharCodeD.key() xor 0x55f0d5b9).toChar(), (CharCodeA.key() xor 0xeaac607).toChar(), (CharCodeOne.key() xor 0x9cbc946e.toInt()).toChar()))

        /**
         * The maximum MTU value supported by BLE
         */
        const val MAX_MTU = 517
    }
}

/*
 * Runs a single-client BLE GATT peripheral that exposes one primary service per configured channel
 * and relays writes and notifications between the connected central and its Session. The server is
 * opened in startServer, which registers the services one at a time and waits for each to be
 * confirmed through a semaphore. After that, the callback object drives onDeviceConnected,
 * onSubscribed, onDataReceived, onDataSent, onMtuChanged and onDeviceDisconnected, and each of
 * them acts only when the caller's address matches the one ConnectedDevice in currentDevice. Every
 * state change goes through setState, which keeps sessionState and stateHandler in step;
 * notifications need both a prior subscription and the matching address.
 */
package app.ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.util.UUID
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds at most one connected central at a time; a second allowed central that connects while
 * another is active is cancelled rather than replacing the first.
 */
class BleGattServer(

    queue: RunnableQueue,
    context: Context,
    listener: GattServerListener,
    settings: ConnectionSettings,

    ) : GattServerBase(queue, context, listener, settings) {

    private val logger: Logger = LoggerFactory.getLogger(BleGattServer::class.java)!!

    /**
     * Binds the session to the device that owns it; info and session stay fixed for the
     * connection, while device is swapped by updateSessionDevice on each callback.
     */
    private data class ConnectedDevice(
        val info: BleDevice,
        val device: BluetoothDevice,
        val session: Session
    )

    /**
     * Null whenever no accepted central is attached; every device callback checks it first and
     * returns early when it is null.
     */
    private var currentDevice: ConnectedDevice? = null
    /**
     * Assigned in startServer before the server is opened and cleared in stopServer, so it lives
     * exactly as long as a started server.
     */
    private var serverCallback: BleServerCallback? = null
    /**
     * Non-null means startServer got a server from the platform; onDeviceConnected and
     * notifyDevice do nothing while it is null, and stopServer is a no-op.
     */
    private var gattServer: BluetoothGattServer? = null
    /**
     * Last state passed to setState; onDeviceDisconnected hands it to onSessionClosed, so it
     * describes why a session ended before being overwritten with DISCONNECTED.
     */
    private var sessionState = SessionState.CLOSED

    /**
     * Set only by onSubscribed from the characteristic the central subscribed to; notifyDevice
     * uses it to find the service to notify on among the several per-channel services.
     */
    private var serviceUuid: UUID? = null
    /**
     * Paired with serviceUuid and set at the same moment; both are cleared only by stopServer, not
     * by unsubscribe or disconnect.
     */
    private var characteristicUuid: UUID? = null

    //Start the server
    override fun startServer(): Boolean {

        // Starts with zero permits, so each tryAcquire below blocks until the callback's
        // ServiceAddedReleaser releases one for the service just added.
        val semaphore = Semaphore(0)

        // The callback releases the semaphore once a service has been added
        val callback = BleServerCallback(queue, this, ServiceAddedReleaser(semaphore))
        // Stored before openGattServer so the callback reference is in place even if opening
        // fails.
        serverCallback = callback
        // A null server from the platform aborts startup with false before any service or state
        // change.
        val server = bluetoothManager.openGattServer(context, callback) ?: return false
        gattServer = server
        val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac67a).toChar(),
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac684).toChar(),
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9468.toInt()).toChar()) +
            server.hashCode().toPaddedHex()


        // Services are added one per channel in order; with an empty channel list the loop is
        // skipped and the server still reports started with no services.
        for (channel in settings.channels) {

            // The service UUID depends on the serial number and the channel, so each channel gets
            // a distinct service.
            val serviceId = BleAdvertisingParams.serviceUuidFor(settings.serialNumber, channel)
            // The characteristic UUID depends on the address and the channel, while the descriptor
            // UUID below is the same for every channel.
            val characteristicId = BleAdvertisingParams.characteristicUuidFor(settings.address, channel)
            val descriptorId = UUID.fromString(settings.descriptorUuid)

            val channelMessage = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d53d).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a5).toChar()) + serviceId +
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                    (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d58a).toChar(),
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac65a).toChar(),
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012996.toInt()).toChar()) + characteristicId +
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                    (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d57e).toChar(),
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60b).toChar()) + descriptorId

            server.let {
                // Hands the server to the callback on each pass; the callback needs it to answer
                // requests on the services being registered.
                callback.setGattServer(it)
                // The characteristic accepts writes without response and supports notifications,
                // which is the pair onDataReceived and notifyDevice rely on.
                val added = it.addService(
                    BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY).also { service ->
                        service.addCharacteristic(
                            BluetoothGattCharacteristic(
                                characteristicId,
                                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                            ).also { characteristic ->
                                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                                // The descriptor's initial value is set to the enable-notification
                                // bytes; onSubscribed is driven by writes to this descriptor.
                                characteristic.addDescriptor(
                                    BluetoothGattDescriptor(
                                        descriptorId,
                                        BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                                    ).also { descriptor ->
                                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                    }
                                )
                            }
                        )

                    }
                )
                // Fails if the platform rejects the service or its confirmation does not arrive
                // within timeoutMillis; waiting here keeps only one addService call pending at a
                // time. An early false leaves gattServer assigned, so stopServer can still close
                // it.
                if (!added || !semaphore.tryAcquire(settings.timeoutMillis, TimeUnit.MILLISECONDS)) return false
            }

        }
        // Reached only after every channel's service was confirmed, so listeners never hear of a
        // start that registered only some services.
        stateHandler.onServerStarted()

        return true
    }

    //Stop the server
    override fun stopServer(): Boolean {
        // Does nothing when the server was never started or is already stopped, yet still returns
        // true.
        gattServer?.apply {
            val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129b6.toInt()).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5ab).toChar()) +
                hashCode().toPaddedHex()
            // Ends the active session before closing, so stateHandler and the session get their
            // disconnect callbacks while the server handle is still valid.
            currentDevice?.let { onDeviceDisconnected(it.device) }
            close()
            // Clearing the handle and the subscribed UUIDs makes later notifyDevice calls return
            // false until a new start and subscribe.
            gattServer = null
            serverCallback = null
            serviceUuid = null
            characteristicUuid = null
            stateHandler.onServerStopped()
        }
        return true
    }

    // Returns the current connection if it belongs to the given device, otherwise runs orElse
    private inline fun requireConnectedDevice(tag: String, device: BluetoothDevice, orElse: () -> Nothing): ConnectedDevice {
        // A missing connection goes straight to orElse, whose Nothing return type forces it to
        // throw or to return from the calling function.
        val connectedDevice = currentDevice ?: run {
            val message = tag + u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac64a).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501291a.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60d).toChar())
            orElse()
        }
        // Devices are matched by address rather than object identity, since callbacks may pass a
        // different BluetoothDevice instance for the same peer.
        if (device.address == connectedDevice.device.address) {
            return connectedDevice
        }
        val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac680).toChar(),
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946c.toInt()).toChar()) + device.address +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5d2).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129bb.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012996.toInt()).toChar()) +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6d4).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9469.toInt()).toChar()) +
            connectedDevice.device.address
        // Reached when a different device is connected; orElse cannot fall through, so the
        // function never returns a mismatched connection.
        orElse()
    }

    /**
     * Decides whether a newly connected central becomes the session owner: it must be allowed by
     * stateHandler, no other central may be active, and the created session must accept it.
     */
    fun onDeviceConnected(device: BluetoothDevice){

        // Connections that arrive while the server is stopped are ignored entirely.
        val server: BluetoothGattServer = gattServer ?: return

        // Nothing to do when the device is already the connected one
        if (currentDevice?.device?.address == device.address) {
            // A repeated connect event for the current device is a no-op, so the existing session
            // is not recreated.
            return
        }

        // The connect call comes before the allow check, so a rejected device is first connected
        // and then cancelled through disconnect.
        server.connect(device, false)

        // Every rejection path below ends in cancelConnection on the new device; the current
        // device is never touched here.
        val disconnect: (String) -> Unit = { reason ->
            server.cancelConnection(device)
        }

        if (stateHandler.isDeviceAllowed(device.address)) {

            // First connection wins: if another central is active, the new one is dropped and
            // currentDevice stays as it was.
            val connectedDevice = currentDevice
            if (connectedDevice != null) {
                disconnect(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac676).toChar(),
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac614).toChar(),
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012991.toInt()).toChar()) +
                    connectedDevice.device.address +
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129b6.toInt()).toChar(),
                        (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9465.toInt()).toChar()) +
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                        (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129dd.toInt()).toChar(),
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a0).toChar()) +
                    device.address)
                return
            }

            val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129e1.toInt()).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a1).toChar()) + device.address
            // BleDevice is built from the platform name and address; this same object is later
            // flipped by onSubscribed and onUnsubscribed through isConnected.
            val info = BleDevice(device.name, device.address)
            // A null session or one that refuses the device both lead to the cancel below, so
            // currentDevice is only ever set with a usable session.
            val session = stateHandler.createSession(info)
            if (session != null && session.isAccepted(info)) {
                currentDevice = ConnectedDevice(info, device, session)
                // CONNECTED is reported only after currentDevice is assigned, so listeners
                // reacting to it already see the new connection.
                setState(SessionState.CONNECTED)
                return
            }
            // The session was created but not accepted, so the link is cancelled and currentDevice
            // stays null.
            disconnect(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94e8.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60f).toChar()) + info.address())
            return
        }

        // The device failed stateHandler.isDeviceAllowed, so it is cancelled without a session
        // being created.
        disconnect(u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94fc.toInt()).toChar(),
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6ee).toChar(),
            (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012995.toInt()).toChar()) +
            device.address +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5cd).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac628).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a7).toChar()) +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9494.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac608).toChar()) +
            device.address)
    }

    //  Setup State
    private fun setState(state : SessionState) {
        // The field is written before listeners are told, so code reading sessionState from within
        // onStateChanged sees the new value.
        sessionState = state
        stateHandler.onStateChanged(state)
    }

    /**
     * Forcibly ends the current session; restart then restarts scanning whether or not a device
     * was dropped or the server is running.
     */
    override fun dropConnection(restart: Boolean) {

        gattServer?.let { server ->
            //Device is connected: drop it
            currentDevice?.let {
                val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129a5.toInt()).toChar(),
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc941f.toInt()).toChar(),
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012993.toInt()).toChar()) +
                    it.device.address
                // Asks the platform to cut the link; the local cleanup below runs immediately
                // rather than waiting for a disconnect callback.
                server.cancelConnection(it.device)
                // TIMEOUT is set before onDeviceDisconnected so that onSessionClosed receives
                // TIMEOUT as the closing state; the state then moves on to DISCONNECTED.
                setState(SessionState.TIMEOUT)
                // Runs the normal disconnect path, which closes the session and clears
                // currentDevice; a later platform disconnect callback then finds nothing and
                // returns early.
                onDeviceDisconnected(it.device)
                currentDevice = null
            }
        }

        if (restart) restartScan()
    }

    /**
     * Tears down the session only for the current device; events for other addresses or with no
     * connection change nothing.
     */
    fun onDeviceDisconnected(device: BluetoothDevice) {

        val tag = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9444.toInt()).toChar(),
            (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5ab).toChar())

        val connectedDevice = currentDevice ?: run {
            val message = tag + u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501298d.toInt()).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94be.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012996.toInt()).toChar())
            return
        }

        if (device.address == connectedDevice.device.address) {
            // Reports the state held just before disconnection, for example SUBSCRIBED for a
            // normal drop or TIMEOUT when called from dropConnection.
            stateHandler.onSessionClosed(connectedDevice.info, sessionState)
            // The session is told after stateHandler, and both happen before the state is reset,
            // so neither sees DISCONNECTED yet.
            connectedDevice.session.onDisconnected()

            setState(SessionState.DISCONNECTED)

            // Cleared last, after all callbacks, so those callbacks can still reach the
            // connection; from here every device callback returns early.
            currentDevice = null
            return
        }
        val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac683).toChar(),
            (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a6).toChar()) + device.address +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5c3).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946e.toInt()).toChar()) +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac641).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946a.toInt()).toChar()) +
            connectedDevice.device.address
    }

    /**
     * Completes the link once the central enables notifications: after this, notifyDevice can send
     * to the device.
     */
    fun onSubscribed(device: BluetoothDevice, descriptor: BluetoothGattDescriptor) {

        val tag = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94a4.toInt()).toChar(),
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac610).toChar(),
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60b).toChar())

        val connectedDevice = currentDevice ?: run {
            val message = tag + u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac68d).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac698).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a1).toChar())
            return
        }

        if (device.address == connectedDevice.device.address) {
            // This flag is the gate notifyDevice checks; BleDevice is shared by the copies
            // updateSessionDevice makes, so the change survives later copies.
            connectedDevice.info.isConnected = true

            // The descriptor's parent characteristic and its service record which channel the
            // central subscribed on, so notifications go back on that channel's service.
            descriptor.getCharacteristic().also {
                characteristicUuid = it.uuid
                serviceUuid = it.service.uuid
            }

            // SUBSCRIBED is published before the device reference is refreshed; both refer to the
            // same address.
            setState(SessionState.SUBSCRIBED)
            updateSessionDevice(connectedDevice, device)
            return
        }
        val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94cc.toInt()).toChar(),
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60e).toChar()) + device.address +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac648).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60c).toChar()) +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6ef).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac69a).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012992.toInt()).toChar()) +
            connectedDevice.device.address
    }

    /**
     * Stops notifications for the current device while keeping the connection and session alive.
     */
    fun onUnsubscribed(device: BluetoothDevice) {

        val tag = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6ee).toChar(),
            (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012991.toInt()).toChar())

        val connectedDevice = currentDevice ?: run {
            val message = tag + u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94fb.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012993.toInt()).toChar())
            return
        }


        if (device.address == connectedDevice.device.address) {
            // With isConnected false, notifyDevice returns false, so any pending transmission
            // stops until the central subscribes again.
            connectedDevice.info.isConnected = false
            updateSessionDevice(connectedDevice, device)
            // The stored service and characteristic UUIDs remain set, and a later subscribe
            // overwrites them.
            setState(SessionState.UNSUBSCRIBED)
            return
        }
        val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac693).toChar(),
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9468.toInt()).toChar()) + device.address +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501296b.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012987.toInt()).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a1).toChar()) +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc945e.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012994.toInt()).toChar()) +
            connectedDevice.device.address
    }

    /**
     * Passes a negotiated MTU to the session of the current device; values from other devices are
     * dropped.
     */
    fun onMtuChanged(device: BluetoothDevice, mtu: Int) {

        val tag = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9438.toInt()).toChar(),
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc940f.toInt()).toChar(),
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9468.toInt()).toChar())

        val connectedDevice = currentDevice ?: run {
            val message = tag + u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9494.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501290e.toInt()).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946c.toInt()).toChar())
            return
        }


        if (device.address == connectedDevice.device.address) {
            updateSessionDevice(connectedDevice, device)
            // The session receives the raw MTU; any payload-size derivation happens inside
            // Session.
            connectedDevice.session.onMtuChanged(mtu)
            return
        }
        val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9472.toInt()).toChar(),
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac686).toChar(),
            (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012995.toInt()).toChar()) + device.address +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d57d).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d52d).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012992.toInt()).toChar()) +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5c3).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60f).toChar()) +
            connectedDevice.device.address
    }

    /**
     * Data-class copy is shallow, so info and session keep the same objects and only the
     * BluetoothDevice reference changes to the latest one from the platform.
     */
    private fun updateSessionDevice(connectedDevice: ConnectedDevice, device: BluetoothDevice) {
        this.currentDevice = connectedDevice.copy(device = device)
    }

    /**
     * Chooses the next direction after traffic: if the session has outgoing data it sends it and
     * enters TRANSMIT, otherwise it waits in RECEIVE.
     */
    private fun handleDataTransfer(session: Session, address: String) {
        if (session.hasDataToSend()) {
            setState(SessionState.TRANSMIT)
            // Read only after hasDataToSend returned true; notifyDevice then needs the
            // subscription state set by onSubscribed.
            val data: ByteArray = session.dataForTransmission
            notifyDevice(address, data)
        } else {
            setState(SessionState.RECEIVE)
        }
    }

    /**
     * Handles a write from the central: the session is notified of the write, gets the bytes, and
     * any reply it prepares is sent at once.
     */
    fun onDataReceived(device: BluetoothDevice, data: ByteArray) {

        val tag = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
            (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129cc.toInt()).toChar(),
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946a.toInt()).toChar())

        val connectedDevice = currentDevice ?: run {
            val message = tag + u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc942c.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac68d).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a2).toChar())
            return
        }

        if (device.address == connectedDevice.device.address) {
            // onWriteReceived is called before onData, so the session learns of the write before
            // it processes the payload.
            connectedDevice.session.onWriteReceived()
            updateSessionDevice(connectedDevice, device)
            val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012913.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012994.toInt()).toChar()) +
                HexUtils.toHex(data) +
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129d2.toInt()).toChar(),
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60f).toChar()) +
                device.address
            // The session processes the payload before handleDataTransfer asks hasDataToSend, so a
            // reply produced from these bytes is sent in this same call.
            connectedDevice.session.onData(data)
            val session = connectedDevice.session
            val address: String = device.address
            handleDataTransfer(session, address)
            return
        }
        val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
            (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501296a.toInt()).toChar(),
            (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5ab).toChar()) + device.address +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501297d.toInt()).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d57c).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946d.toInt()).toChar()) +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5f9).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946c.toInt()).toChar()) +
            connectedDevice.device.address
    }

    /**
     * Sends data as a notification only to the subscribed current device whose address matches; in
     * every other case it returns false without sending.
     */
    override fun notifyDevice(address: String, data: ByteArray): Boolean {
        // Nothing can be sent from a stopped server.
        val server = gattServer ?: return false

        val connectedDevice = currentDevice
        // All three must hold: a connection exists, its address equals the requested one, and the
        // central has subscribed.
        if (connectedDevice != null && connectedDevice.info.address() == address && connectedDevice.info.isConnected) {
            // The service and characteristic are the ones recorded by onSubscribed; the payload is
            // placed in the characteristic value that the notify call sends.
            val characteristic: BluetoothGattCharacteristic =
                server.getService(serviceUuid).getCharacteristic(characteristicUuid).apply { this.value = data }
            // The false argument asks for a notification rather than an indication, matching
            // PROPERTY_NOTIFY; the platform's result is returned as is.
            return server.notifyCharacteristicChanged(connectedDevice.device, characteristic, false)
        }
        // A missing connection, an address mismatch or an unsubscribed central all end here.
        return false
    }

    /**
     * Called after a notification has gone out, it continues the transfer, so outgoing data is
     * sent one notification per callback until the session has nothing left.
     */
    fun onDataSent(device: BluetoothDevice) {

        device.address
        val tag = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
            (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5ca).toChar(),
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9469.toInt()).toChar())

        val connectedDevice = currentDevice ?: run {
            val message = tag + u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6dc).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc947f.toInt()).toChar(),
                (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60f).toChar())
            return
        }

        // Events from other devices do not advance the transfer of the current session.
        if (device.address == connectedDevice.device.address) {
            updateSessionDevice(connectedDevice, device)
            val session = connectedDevice.session
            val address: String = device.address
            // Each sent notification triggers the next check; with three pending payloads, the
            // write sends the first, two onDataSent calls send the rest, and a third sets RECEIVE.
            handleDataTransfer(session, address)
            return
        }
        val message = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439("",
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc949a.toInt()).toChar(),
            (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a0).toChar()) + device.address +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012999.toInt()).toChar(),
                (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501298b.toInt()).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9469.toInt()).toChar()) +
            u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439("",
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc945c.toInt()).toChar(),
                (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94d8.toInt()).toChar(),
                (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a1).toChar()) +
            connectedDevice.device.address
    }

}

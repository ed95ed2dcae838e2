/*
 * Exercises the BLE side: connection handlers from ApduExchangeSelector exchanging framed commands
 * with a fake card, ChunkedFrameCodec framing, BleAdvertiser against the shadow advertiser,
 * BleGattServer start and stop, SessionTimeouts, QueueTimer, session state rules and UUID
 * derivation. All deferred work goes through a RunnableQueue backed by a main-looper Handler, so
 * looper.idle and idleFor fire timers on Robolectric's fake clock. The card answers each command
 * with its bytes reversed plus 90 00, so expected answers can be computed by calling transceive.
 * Listener callbacks are logged as strings in events and serverEvents, and the tests compare those
 * lists in order.
 */
package app.ble.gatt

import android.bluetooth.BluetoothManager
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.SessionState
import java.time.Duration
import java.util.UUID
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser

@RunWith(RobolectricTestRunner::class)
class GattTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the main looper: idleFor advances its fake clock and runs whatever falls due.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private val handler = Handler(Looper.getMainLooper())

    // the queue the program hands around, on the main looper
    private val queue = object : RunnableQueue {
        override fun post(runnable: Runnable) = handler.post(runnable)
        override fun postDelayed(runnable: Runnable, delay: Long) = handler.postDelayed(runnable, delay)
        override fun postAtFront(runnable: Runnable) = handler.postAtFrontOfQueue(runnable)
        // Maps to a plain delayed post, so front-of-queue order is not kept for delayed runnables.
        override fun postAtFrontDelayed(runnable: Runnable, delay: Long) = handler.postDelayed(runnable, delay)
        override fun submit(runnable: Runnable) = post(runnable)
        override fun enqueue(runnable: Runnable) = post(runnable)
        override fun dispatch(command: Runnable) = post(command)
        override fun isIdle() = looper.isIdle
        // Always reports true, whether or not the runnable was still queued.
        override fun cancel(runnable: Runnable) = true.also { handler.removeCallbacks(runnable) }
        override fun hasPending() = !looper.isIdle
        override fun isShutdown() = false
    }

    // the phone's card applet: answers a command with its bytes reversed and 90 00
    private class Card : SecureChannel {
        val commands = mutableListOf<ByteArray>()
        /**
         * Set to true only by lastResponse, so card.open after start shows that start reached
         * lastResponse.
         */
        var open = false
        override fun isConnected() = open
        override fun isOpen() = open
        override fun maxLength() = 0
        override fun identifier(): String? = null
        override fun lastResponse(): ByteArray? = null.also { open = true }
        /**
         * release leads here, as the test's final assertion checks.
         */
        override fun close() { open = false }
        override fun transceive(payload: ByteArray) =
            (payload.reversedArray() + byteArrayOf(0x90.toByte(), 0)).also { commands += payload }
    }

    private val card = Card()
    /**
     * Hands out the same card on every secureChannel call.
     */
    private val clock = object : SecureChannelProvider { override fun secureChannel(): SecureChannel = card }
    private val events = mutableListOf<String>()
    private val listener = object : ScanEventListener {
        override fun onScanStarted() = Unit
        override fun onScanError(errorCode: Int) = Unit
        override fun onEndOfTransaction(payload: ByteArray) { events += "eot ${payload.toList()}" }
        override fun onFragmentReceived(fragment: ByteArray) { events += "received" }
        override fun onFragmentSent(fragment: ByteArray) { events += "sent" }
        // Logs the timer key's name and the delay, for example "timeout KEY_A 2000".
        override fun onSessionTimeout(timer: SessionTimer, delay: Long) { events += "timeout ${timer.name} $delay" }
    }
    private val reader = object : BleSession { override fun address() = "00:11:22:33:44:55" }
    private val settings = DefaultReaderSettings(listOf(1))
    private val codec = ChunkedFrameCodec()
    /**
     * Bytes 0 to 44; at the default chunk size this splits into three frames, as the three
     * "received" events show.
     */
    private val command = ByteArray(45) { it.toByte() }

    private fun handler(legacy: Boolean = false) = ApduExchangeSelector(legacy).select(settings, listener, queue, clock)

    private fun frames(payload: ByteArray) = codec.encodeChunks(payload).map { it.toBytes() }

    /**
     * Decodes each frame and joins the payloads in list order.
     */
    private fun joined(frames: List<ByteArray>) = frames.map { codec.decodeFrame(it).payload }.fold(ByteArray(0), ByteArray::plus)

    /**
     * Turns on the BLE feature and the adapter, and returns the shadow advertiser so tests can
     * count requests and read the last data.
     */
    private fun bluetoothOn(): ShadowBluetoothLeAdvertiser {
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        return shadowOf(adapter.bluetoothLeAdvertiser)
    }

    /**
     * Read on each access, so every use sees the current adapter.
     */
    private val adapter get() = context.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Channels 1 and 2 come from the delegate. isTimedBeaconEnabled is a var so a test can switch
     * the beacon on between starts.
     */
    private class AdvertisedSettings(legacy: Boolean, name: String?) : ConnectionSettings by DefaultReaderSettings(listOf(1, 2)) {
        override val isLegacy = legacy
        override val deviceName = name
        override var isTimedBeaconEnabled = false
        override val token = "token"
        override val beaconMajorMinor = "0a0b0c0d0e"
    }

    private fun advertiser(settings: ConnectionSettings) =
        AdvertiserFactory.create(context, queue, settings, AdvertiserState()) as BleAdvertiser

    // the GATT server looks its Bluetooth manager up by a hidden name (GattServerBase.java:84): this context answers it
    private val serverContext = object : ContextWrapper(context) {
        // Any service name gets the Bluetooth manager.
        override fun getSystemService(name: String): Any? = context.getSystemService(BluetoothManager::class.java)
    }

    private class ServerSettings(channels: List<Int>) : ConnectionSettings by DefaultReaderSettings(channels) {
        override val descriptorUuid = UUID(0, 1).toString()
    }

    private val serverEvents = mutableListOf<String>()
    private val serverHandler = object : GattServerListener {
        override fun onServerStarted() { serverEvents += "started" }
        override fun onServerStopped() { serverEvents += "stopped" }
        override fun isDeviceAllowed(address: String) = true
        // Each session accepts the device and never has data to send; a disconnect logs "session
        // over".
        override fun createSession(info: BleDevice) = object : Session {
            override fun isAccepted(info: BleDevice) = true
            override fun onWriteReceived() = Unit
            override fun onData(data: ByteArray) = Unit
            override fun hasDataToSend() = false
            override val dataForTransmission = ByteArray(0)
            override fun onMtuChanged(mtu: Int) = Unit
            override fun onDisconnected() { serverEvents += "session over" }
        }
        override fun onStateChanged(state: SessionState) { serverEvents += state.name }
        override fun onSessionClosed(info: BleDevice, state: SessionState) { serverEvents += "closed ${info.address()}" }
    }

    private fun gattServer(channels: List<Int>) = BleGattServer(queue, serverContext, serverHandler, ServerSettings(channels))

    /**
     * Drains the handler's queued frames in order until hasDataToSend is false; a second call
     * returns nothing new.
     */
    private fun ConnectionHandler.sent() = generateSequence { if (hasDataToSend()) nextDataToSend() else null }.toList()

    // BaseGattConnector cannot load (its CLIENT_CONFIG_UUID is a hidden string), so the client is
    // tested from the connection handler the connector drives: a framed command in, framed answers out.
    @Test
    fun connectionHandlerTakesAFramedCommandAndHandsTheAnswerBackInFrames() {
        val connection = handler()
        assertTrue(connection.start(reader))
        assertTrue(card.open)
        // markReceived comes before each frame, matching what the tests feed the handler.
        frames(command).forEach { connection.markReceived(); connection.processData(it) }
        // A single command on the card shows that the three frames were joined before one
        // transceive.
        assertArrayEquals(command, card.commands.single())
        val sent = connection.sent()
        assertEquals(3, sent.size)
        // Calling transceive here adds a second command to the card, which is why the
        // single-command check comes first.
        assertArrayEquals(card.transceive(command), joined(sent))
        // All three frames arrive before any answer frame goes out.
        assertEquals(List(3) { "received" } + List(3) { "sent" }, events)
        connection.release()
        assertFalse(card.open)
    }

    @Test
    fun advertiserPutsEachChannelOnTheAirInItsLayoutAndStopsThemAll() {
        val air = bluetoothOn()
        val settings = AdvertisedSettings(legacy = true, name = null)
        val advertiser = advertiser(settings)
        advertiser.startAdvertising()
        looper.idle()
        // One advertisement for each of the two channels.
        assertEquals(2, air.advertisementRequestCount)
        val connectable = air.lastAdvertisingData
        // The last advertisement is channel 2's, carrying the UUID derived from the address and
        // channel 2.
        assertEquals(listOf(BleAdvertisingParams.addressToUuid(settings.address, 2)), connectable.serviceUuids.map { it.uuid })
        assertArrayEquals(byteArrayOf(1, -39), connectable.manufacturerSpecificData[302])
        assertTrue(connectable.includeTxPowerLevel)
        advertiser.stopAdvertising()
        // Stopping removes every advertisement, not just the last one.
        assertEquals(0, air.advertisementRequestCount)

        settings.isTimedBeaconEnabled = true
        advertiser.startAdvertising()
        looper.idle()
        // With the timed beacon on, two more advertisements run beside the two channels.
        assertEquals(4, air.advertisementRequestCount)
        assertTrue(advertiser.isAdvertisingActive)
        // Built from the token UUID for channel 2 followed by fixed bytes.
        val beacon = byteArrayOf(2, 0x15) + BleAdvertisingParams.tokenToUuid("token", 2).bytes + byteArrayOf(10, 11, 12, 13, 0xB5.toByte())
        assertArrayEquals(beacon, air.lastAdvertisingData.manufacturerSpecificData[0x4c])
        advertiser.stopAdvertising()
        assertEquals(0, air.advertisementRequestCount)
        assertFalse(advertiser.isAdvertisingActive)
    }

    @Test
    fun advertiserRestartsOnItsTimerOnlyWhileActiveAndAFailedStartLeavesItInactive() {
        val air = bluetoothOn()
        val advertiser = advertiser(AdvertisedSettings(legacy = false, name = "door"))
        // A timer tick before any start advertises nothing.
        advertiser.accept(Unit)
        assertEquals(0, air.advertisementRequestCount)
        advertiser.startAdvertising()
        looper.idle()
        assertTrue(advertiser.isAdvertisingActive)
        adapter.name = "x"
        looper.idleFor(Duration.ofMinutes(10))
        assertEquals("door", adapter.name)
        // The restart put the name back and replaced the advertisements; the count stays at 2.
        assertEquals(2, air.advertisementRequestCount)
        advertiser.stopAdvertising()
        adapter.name = "x"
        looper.idleFor(Duration.ofMinutes(10))
        // After stopping, ten minutes of timer ticks leave the name alone.
        assertEquals("x", adapter.name)

        // a name leaves no room beside the legacy data: the start fails, and the timer restarts nothing
        val failing = advertiser(AdvertisedSettings(legacy = true, name = "door"))
        failing.startAdvertising()
        looper.idle()
        assertFalse(failing.isAdvertisingActive)
        adapter.name = "x"
        // The failed advertiser ignores the tick, so the name stays "x".
        failing.accept(Unit)
        assertEquals("x", adapter.name)
        failing.stopAdvertising()
    }

    // Here no service-added callback comes: the start gives up instead of waiting for ever.
    @Test
    fun gattServerStartFailsWhenItsServiceIsNeverAdded() {
        bluetoothOn()
        // startServer blocks waiting for the service, so it runs on a daemon thread that cannot
        // keep the JVM alive.
        val start = FutureTask { gattServer(listOf(1)).startServer() }
        Thread(start).apply { isDaemon = true }.start()
        // get times out with an exception if startServer blocks longer than five seconds; here it
        // returns false.
        assertFalse(start.get(5, TimeUnit.SECONDS))
        assertEquals(emptyList<String>(), serverEvents)
    }

    @Test
    fun gattServerStoppedWithADeviceConnectedClosesItsSessionAndTakesTheNextDevice() {
        bluetoothOn()
        // With an empty channel list startServer returns true, unlike the one-channel case above.
        val server = gattServer(emptyList())
        assertTrue(server.startServer())
        server.onDeviceConnected(adapter.getRemoteDevice("00:11:22:33:44:55"))
        server.stopServer()
        assertTrue(server.startServer())
        server.onDeviceConnected(adapter.getRemoteDevice("00:11:22:33:44:66"))
        // Stopping with a device connected closes the session (closed, session over, DISCONNECTED)
        // before "stopped"; the restarted server takes the next device.
        assertEquals(listOf("started", "CONNECTED", "closed 00:11:22:33:44:55", "session over", "DISCONNECTED", "stopped", "started", "CONNECTED"), serverEvents)
    }

    // The session timeouts fire once each; a started timer refuses a second start.
    @Test
    fun sessionTimeoutsFireTheirCallbacksAndRefuseASecondStart() {
        val fired = mutableListOf<String>()
        val tasks = SessionTimeouts()
        // Delays for keys A to D: 100, 200, 300 and 400 ms.
        tasks.init(queue, { key, delay -> fired += "${key.name} $delay" }, 100, 200, 300, 400)
        tasks.startA(); tasks.startB(); tasks.startC(); tasks.startD()
        // A timer still pending refuses a second start with GattException.
        assertThrows(GattException::class.java) { tasks.startB() }
        looper.idleFor(Duration.ofMillis(400))
        // After 400 ms all four have fired once, in delay order.
        assertEquals(listOf("KEY_A 100", "KEY_B 200", "KEY_C 300", "KEY_D 400"), fired)
        // A timer that has fired can be started again; cancelAll then stops it, so the count stays
        // at 4.
        tasks.startA()
        tasks.cancelAll()
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(4, fired.size)
    }

    @Test
    fun framesSplitAndJoinAcrossMtus() {
        val payload = ByteArray(100) { it.toByte() }
        val small = codec.encodeChunks(payload)
        // 100 bytes at the default chunk size give six frames: FIRST, four MIDDLE and LAST.
        assertEquals(listOf(ChunkFrame.Type.FIRST) + List(4) { ChunkFrame.Type.MIDDLE } + ChunkFrame.Type.LAST, small.map { it.type })
        // The index counts down, reaching 0 on the last frame.
        assertEquals(listOf(5, 4, 3, 2, 1, 0), small.map { codec.decodeFrame(it.toBytes()).index })
        assertTrue(small.all { it.toBytes().size <= codec.chunkSize })
        assertArrayEquals(payload, joined(small.map { it.toBytes() }))
        codec.setChunkSize(185)
        // At 185 the whole 100 bytes fit in one SINGLE frame.
        assertEquals(ChunkFrame.Type.SINGLE, codec.encodeChunks(payload).single().type)
        // Chunk sizes that small are rejected, as is decoding a 21-byte frame below.
        assertThrows(IllegalArgumentException::class.java) { codec.setChunkSize(22) }
        assertThrows(IllegalArgumentException::class.java) { ChunkedFrameCodec().decodeFrame(ByteArray(21)) }

        val connection = handler()
        connection.start(reader)
        // A larger MTU enlarges the chunks, so the 47-byte answer goes out in one frame instead of
        // three.
        connection.setMtu(185)
        connection.markReceived()
        connection.processData(ChunkFrame(ChunkFrame.Type.SINGLE, 0, command).toBytes())
        assertEquals(1, connection.sent().size)
    }

    @Test
    fun legacyStrategyAnswersInOneFrameAfterAHeaderByte() {
        val connection = handler(legacy = true)
        connection.start(reader)
        // The legacy handler takes the frame without markReceived.
        connection.processData(ChunkFrame(ChunkFrame.Type.SINGLE, 0, byteArrayOf(1, 2)).toBytes())
        val frame = codec.decodeFrame(connection.sent().single())
        assertEquals(ChunkFrame.Type.CHUNK, frame.type)
        // A 0 header byte, then the reversed command 2, 1, then 90 00.
        assertEquals(listOf<Byte>(0, 2, 1, 0x90.toByte(), 0), frame.payload.toList())
        // An 18-byte payload is rejected by the legacy handler.
        assertThrows(IllegalArgumentException::class.java) { connection.processData(ChunkFrame(ChunkFrame.Type.SINGLE, 0, ByteArray(18)).toBytes()) }
    }

    @Test
    fun sessionTimersReportASilentReaderAndTheEndOfTransaction() {
        val connection = handler()
        connection.start(reader)
        // A reader that sends nothing fires KEY_A after 2000 ms.
        looper.idleFor(Duration.ofMillis(2000))
        assertEquals(listOf("timeout KEY_A 2000"), events)

        connection.start(reader)
        connection.processData(frames(command).first())
        looper.idleFor(Duration.ofMillis(100))
        // A first frame with nothing after it fires KEY_D after 100 ms.
        assertEquals("timeout KEY_D 100", events.last())

        connection.start(reader)
        connection.processData(codec.chunkMessage(ApduMessage(1, byteArrayOf(0))).single().toBytes())
        // A whole message ends the transaction; the listener gets its bytes, starting with the
        // message's first argument.
        assertEquals("eot [1, 0]", events.last())
        looper.idleFor(Duration.ofMillis(5000))
        // After the end of the transaction, KEY_B fires at 5000 ms.
        assertEquals("timeout KEY_B 5000", events.last())
        connection.release()
    }

    @Test
    fun repeatingTimerTicksUntilCancelled() {
        val ticks = mutableListOf<String>()
        val timer = QueueTimer(queue, TimerCallback<String> { ticks += it }, 1000)
        timer.schedule("tick")
        looper.idleFor(Duration.ofMillis(3000))
        // Repeats every 1000 ms, so 3000 ms give three ticks.
        assertEquals(3, ticks.size)
        timer.cancel()
        looper.idleFor(Duration.ofMillis(3000))
        assertEquals(3, ticks.size)
        // After cancel, no more ticks come and isRunning reports false.
        assertFalse(timer.isRunning())
    }

    @Test
    fun sessionRulesUuidsAndAddresses() {
        assertTrue(SessionState.CONNECTING.canReconnect())
        assertTrue(SessionState.SUBSCRIBING.canReconnect())
        // RECEIVE cannot reconnect, unlike CONNECTING and SUBSCRIBING.
        assertFalse(SessionState.RECEIVE.canReconnect())
        assertTrue(SessionState.TIMEOUT.isFinal())
        assertFalse(SessionState.TRANSMIT.isFinal())

        val service = BleAdvertisingParams.serviceUuidFor("serial", 1)
        // UUIDs are deterministic: the same serial and channel give the same UUID, and another
        // channel or the characteristic gives a different one.
        assertEquals(service, BleAdvertisingParams.serviceUuidFor("serial", 1))
        assertNotEquals(service, BleAdvertisingParams.serviceUuidFor("serial", 2))
        assertNotEquals(service, BleAdvertisingParams.characteristicUuidFor("serial", 1))
        assertEquals(listOf(-39, -65, -65, -75), settings.createDefaultProfile().rssiConfiguration.levels)

        assertEquals("AA", BleDevice("n", "AA").address())
        // address() can be called on a null Device and answers an empty string.
        assertEquals("", (null as Device?).address())
    }
}

/*
 * Robolectric tests drive a BLE reader-scanning stack from ScanConfiguration through
 * ReaderControllerImpl, BleScanService, ReaderConnectionManager and BleReaderMonitor down to the
 * shadowed BluetoothLeScanner and BluetoothLeAdvertiser. Fake advertisements from advertisement(),
 * wrapped by result(), are queued on the shadow radio. session() wires a monitor to a started scan
 * session and a fake GATT Connector, and startScanning2 plus looper.idle() then let the readers be
 * heard. What the app is told collects in shared lists: reported (the sink), posted (the
 * EventManager bus, added in setUp and removed in tearDown) and ranges. Many tests first expect
 * the exception where the real flow stops, then carry on by hand with the same objects.
 */
package app.ble.gatt

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Looper
import com.assaabloy.mobilekeys.api.EventReceiver
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger.ConnectionMode
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ReaderVisibilityEvent
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanStateEvent
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * JUnit builds a fresh instance per test, so every field below is new each time; only the
 * MobileKeysApi singleton, the EventManager receiver and KeyScanService's static started flag
 * outlive a test, which is why setUp and tearDown touch exactly those.
 */
@RunWith(RobolectricTestRunner::class)
class ScanningTest {
    private val context = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * The !! fails construction if the BluetoothManager service is absent; setUp enables this same
     * adapter through its shadow.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Used both as the scan filter's service UUID and as the 128-bit UUID inside every fake
     * advertisement, so scan results pass the filter.
     */
    private val lockService = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    /**
     * The same executor instance is handed to monitor(), session() and each
     * ReaderConnectionManager the tests build.
     */
    private val queue = MainThreadExecutor()

    // what the SDK sink and the event bus were told
    private val reported = mutableListOf<Any>()
    private val sink = object : ConnectionEvents {
        override fun onStart() = Unit
        // Details are stored as their event name and errors as the ErrorKeys object; assertions
        // map ErrorKeys back to template.eventName so both compare as strings.
        override fun onDetail(detail: ErrorKeys.Detail) { reported += detail.eventName }
        override fun onFailure(name: String, errorCode: Int) = Unit
        override fun onError(error: ErrorKeys) { reported += error }
        override fun onMessage(message: String) = Unit
    }
    private val posted = mutableListOf<Any>()
    /**
     * Registered for Any, so every event type posted on the bus lands here in order; tests filter
     * by type or take single()/last().
     */
    private val bus = object : EventReceiver { override fun onEvent(event: Any) { posted += event } }
    /**
     * setUp puts this instance into the MobileKeysApi singleton, and the GATT test checks its
     * throttle afterwards.
     */
    private val mobileKeys = MobileKeysImpl(sink)

    // the readers' range events as the connection manager would hear them
    private val ranges = mutableListOf<String>()
    /**
     * Records each transition as "in" or "none"; the listing test expects "in" once for two
     * readers and "none" only after both expire.
     */
    private val manager = object : ReaderEventHandler {
        override fun onReadersInRange() { ranges += "in" }
        override fun onNoReadersInRange() { ranges += "none" }
    }

    // the phone's card: answers a command with its bytes reversed
    private val card = object : SecureChannel {
        override fun isConnected() = true
        override fun isOpen() = true
        override fun maxLength() = 0
        override fun identifier(): String? = null
        override fun lastResponse(): ByteArray? = null
        override fun close() = Unit
        // Reversing makes routing visible: a command [1, 2, 3] sent through the card comes back as
        // [3, 2, 1].
        override fun transceive(payload: ByteArray) = payload.reversedArray()
    }
    /**
     * Hands the same card to the monitor on every call.
     */
    private val apduReader = object : SecureChannelProvider { override fun secureChannel(): SecureChannel = card }

    // plays the GATT client connector, which cannot load (BaseGattConnector.kt:505)
    private class Connector : GattSessionManager {
        /**
         * Set on connect and cleared on close, so tests read the reader that was taken from here;
         * read it before close().
         */
        override var device: BleSession? = null
        override var isActive = false
        var handler: ConnectionHandler? = null
        var disconnects = 0
        /**
         * Keeps the ConnectionHandler so tests can push frames into processData and read
         * nextDataToSend; isActive mirrors whatever start returned.
         */
        override fun connect(device: BleSession, connection: ConnectionHandler): Boolean {
            this.device = device
            handler = connection
            isActive = connection.start(device)
            return isActive
        }
        /**
         * Only counts calls; the GATT test expects exactly one after the reader ends its
         * transaction.
         */
        override fun disconnect() { disconnects++ }
        /**
         * Always returns true; isActive and device are cleared before the handler is released.
         */
        override fun close() = true.also { isActive = false; device = null; handler?.release() }
    }

    private val network = object : NetworkReaderController {
        val opened = mutableListOf<Uri>()
        override fun networkConfiguration() = TODO()
        override fun openNetworkReader(uri: Uri) { opened += uri }
        // The synchronous open records its URI as well and always reports false.
        override fun openNetworkReaderSynchronous(uri: Uri) = false.also { opened += uri }
    }
    private val nfc = NfcParameters()

    /**
     * One lock channel, key 1, with both halves of the UuidPair set to lockService; CENTRAL mode
     * and a default trigger unless a test overrides them.
     */
    private fun configuration(mode: BluetoothMode = BluetoothMode.CENTRAL, trigger: OpeningTriggerMediator = OpeningTriggerMediator()) =
        ScanConfiguration(mode, mapOf(1 to UuidPair(lockService, lockService)), trigger, true)

    /**
     * Each call builds a new ReaderControllerImpl and replaces the singleton's
     * readerConnectionController with it, so code reaching the controller through MobileKeysApi
     * sees the latest one.
     */
    private fun controller(config: ScanConfiguration) = ReaderControllerImpl(context, config, nfc, network).also {
        MobileKeysApi::class.java.getDeclaredField("readerConnectionController").apply { isAccessible = true }
            .set(MobileKeysApi.getInstance(), it)
    }

    /** A reader's advertisement: its lock service, its profile (proximity at [level] dBm, [flags], [address]) and its name. */
    private fun advertisement(name: String, level: Int, flags: Int = 0, address: String = ""): ByteArray {
        // ByteBuffer writes big-endian; the reversal below puts the UUID in the little-endian
        // order BLE advertising data uses for 128-bit UUIDs.
        val uuid = ByteBuffer.allocate(16).putLong(lockService.mostSignificantBits).putLong(lockService.leastSignificantBits).array()
        // The tests set flags to 2 together with an address to advertise a network reader, and 0
        // otherwise.
        val profile = byteArrayOf(1, 1, flags.toByte(), level.toByte(), -80, -80, -80) + address.toByteArray()
        // Three AD structures, each a length byte counting its type byte plus data: 17 = 1 + 16
        // for the complete 128-bit UUID list (0x07), 3 + profile size for manufacturer data (0xFF
        // plus two id bytes), and name length + 1 for the complete local name (0x09), so "A" ends
        // in [2, 0x09, 'A'].
        return byteArrayOf(17, 0x07) + uuid.reversedArray() +
            byteArrayOf((3 + profile.size).toByte(), 0xFF.toByte(), 0x2E, 0x01) + profile +
            byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
    }

    /**
     * The timestamp 5_000_000_000 ns is 5 s, which is where the 5_000 in the listing test's expiry
     * time comes from.
     */
    private fun result(address: String, rssi: Int, bytes: ByteArray) =
        ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes), rssi, 5_000_000_000L)

    /**
     * Pre-queued scan results, active scans and registered scan callbacks are all read from this
     * shadow.
     */
    private fun radio() = shadowOf(adapter.bluetoothLeScanner)

    /**
     * Each call builds a monitor with fresh state holders and the card-backed apduReader.
     */
    private fun monitor() = BleReaderMonitor(queue, manager, ReaderStateHolder(), NetworkHelper(), ApduExchangeSelector(false), apduReader,
        ReaderConnectionManager.StateHolder())

    /** What BleReaderMonitor.attach builds once it has the GATT connector, which here is [connector]. */
    private fun session(monitor: BleReaderMonitor, config: ScanConfiguration, connector: GattSessionManager = Connector()) {
        // Order matters: the trigger is created against the monitor before the scan session that
        // reports into it, and the session is started before the holder that references it is
        // installed.
        config.rootOpeningTrigger.create(monitor)
        val scanner = ScanSessionFactory.createSession(context, queue, monitor, config)
        scanner.start()
        // The reader cache takes the configuration's signal filter creator, so RSSI smoothing
        // follows the configuration.
        monitor.session = BleReaderMonitor.ReaderServiceHolder(ConnectionPriorityPolicy(), context,
            monitor.createReaderCache(config, queue, config.readerScanningParams.signalFilterCreator),
            config.rootOpeningTrigger, SessionAnalytics(monitor.getBleReader()), config, scanner, connector)
    }

    /**
     * Reads a private member by reflection; the cast is unchecked, so a wrong T only fails where
     * the value is used.
     */
    private fun <T> ReaderConnectionManager.field(name: String): T =
        ReaderConnectionManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Before
    fun setUp() {
        // BLE must be reported present and the adapter enabled before any scan can start.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
        MobileKeysApi::class.java.getDeclaredField("mobileKeys").apply { isAccessible = true }.set(MobileKeysApi.getInstance(), mobileKeys)
        EventManager.getInstance(context).addEventReceiver(bus, Any::class.java)
    }

    @After
    fun tearDown() {
        // started is static (read with get(null)); left true, the next test's service start would
        // behave as already started.
        EventManager.getInstance(context).removeEventReceiver(bus, Any::class.java)
        (KeyScanService::class.java.getDeclaredField("started").apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
    }

    @Test
    fun scanningStartsFromTheControllerThroughTheServiceToTheRadioScan() {
        val config = configuration()
        // A single notification instance, so assertSame can prove the service went foreground with
        // exactly this object.
        val notification = Notification()
        // the foreground check asks for a system service by a hidden name (ReaderControllerImpl.kt:182, :332)
        assertThrows(NullPointerException::class.java) { controller(config).startScanning() }
        // BleScanService enables its component first, by a class looked up by a hidden name (AndroidComponentUtil.java:34)
        assertThrows(ClassNotFoundException::class.java) { controller(config).startForegroundScanning(notification) }

        // past it, the service Android starts: in the foreground, it builds the central monitor up to its GATT connector
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // EXTRA_NOTIFICATION carries the notification the service uses for its foreground start.
        val intent = Intent(context, BleScanService::class.java).putExtra(KeyScanService.EXTRA_NOTIFICATION, notification)
        val service = Robolectric.buildService(BleScanService::class.java, intent).create().get()
        assertThrows(LinkageError::class.java) { service.onStartCommand(intent, 0, 1) }
        // Going foreground happens before the failure, so the notification is recorded even though
        // onStartCommand threw.
        assertSame(notification, shadowOf(service).lastForegroundNotification)

        // past that, the connection manager starts the monitor's scan session
        val connectionManager = ReaderConnectionManager(context, config, queue, mobileKeys)
        // refreshModes stops at the same GATT connector load; session() then wires the central
        // monitor by hand and reapplyMode starts it.
        assertThrows(LinkageError::class.java) { connectionManager.refreshModes() }
        session(connectionManager.field("centralController"), config)
        connectionManager.reapplyMode()
        // single() also asserts this scanning-started event is the only one posted so far.
        assertTrue((posted.single() as ScanStateEvent).isScanning)
        val scan = radio().activeScans.single()
        assertEquals(lockService, scan.scanFilters().single().serviceUuid!!.uuid)
        // Low power while no reader is known; once readers are listed the listing test expects
        // SCAN_MODE_BALANCED.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scan.scanSettings()!!.scanMode)
    }

    @Test
    fun readersHeardBecomeListedSmoothedAndExpire() {
        val config = configuration()
        val monitor = monitor()
        // Both readers advertise the same level, -40, and differ only in RSSI, -50 against -65.
        radio().addScanResult(result("00:00:00:00:00:0A", -50, advertisement("A", -40)))
        radio().addScanResult(result("00:00:00:00:00:0B", -65, advertisement("B", -40)))
        session(monitor, config)
        monitor.startScanning2()
        looper.idle()

        // heard at RSSI plus its signal level; strongest first; the app lists and counts them
        val readers = controller(config).listReaders()
        // A's stronger value puts it first; the listed values are not the raw scan RSSIs.
        assertEquals(listOf("00:00:00:00:00:0A" to -43, "00:00:00:00:00:0B" to -63), readers.map { it.address() to it.rssi })
        assertEquals(2, controller(config).countReaders())
        assertEquals(listOf("A", "B"), posted.filterIsInstance<ReaderVisibilityEvent>().filter { it.type == ReaderVisibilityEvent.Type.APPEARED }.map { it.reader.name }.sorted())
        assertEquals(listOf("in"), ranges)
        assertEquals(ScanSettings.SCAN_MODE_BALANCED, radio().activeScans.single().scanSettings()!!.scanMode)

        // A again, weaker: its RSSI moves 0.6 of the way
        radio().scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result("00:00:00:00:00:0A", -60, advertisement("A", -40)))
        looper.idle()
        assertEquals(-50, monitor.listReaders().first { it.name == "A" }.rssi)
        assertEquals(ReaderVisibilityEvent.Type.UPDATED, (posted.last() as ReaderVisibilityEvent).type)

        // the cleaner's tick looks a class up by a hidden name (EntryStore.kt:24); past it, expiry
        assertThrows(ClassNotFoundException::class.java) { looper.idleFor(Duration.ofMillis(config.scanCleanupInterval())) }
        // Just past the scan timeout after the results' 5 s timestamp, so both readers expire: two
        // DISAPPEARED events and "none" in ranges.
        monitor.session.readerCache.expireEntries(5_000 + config.scanTimeout() + 1)
        assertTrue(monitor.listReaders().isEmpty())
        assertEquals(2, posted.filterIsInstance<ReaderVisibilityEvent>().count { it.type == ReaderVisibilityEvent.Type.DISAPPEARED })
        assertEquals(listOf("in", "none"), ranges)
    }

    @Test
    fun aReaderInRangeIsOpenedOverGattAndTheAppHearsTheResult() {
        val config = configuration()
        val monitor = monitor()
        val connector = Connector()
        val heard = mutableListOf<String>()
        ReaderConnectionCallback(context).registerReceiver(object : ReaderConnectionListener {
            override fun onReaderConnectionOpened(reader: Reader?, openingType: OpeningType) { heard += "opened ${reader!!.name} $openingType" }
            override fun onReaderConnectionClosed(reader: Reader?, openingResult: OpeningResult) {
                heard += "closed ${openingResult.status} ${openingResult.payload.toList()}"
            }
            override fun onReaderConnectionFailed(reader: Reader?, openingType: OpeningType?, openingStatus: OpeningStatus) { heard += "failed" }
        })
        // RSSI -50 is above the advertised proximity level -60, so hearing the reader is enough to
        // open it.
        radio().addScanResult(result("00:00:00:00:00:0A", -50, advertisement("A", -60)))
        session(monitor, config, connector)
        monitor.startScanning2()
        looper.idle()

        // heard above its proximity level: the GATT connector takes the reader, the radio scan stops meanwhile
        assertEquals("00:00:00:00:00:0A", connector.device!!.address())
        assertEquals(listOf("opened A PROXIMITY"), heard)
        // The radio scan is stopped while the connector holds the reader.
        assertTrue(radio().activeScans.isEmpty())

        // the reader's session: a command answered by the card, then its end of transaction
        val handler = connector.handler!!
        // 1 is the channel key given in configuration().
        monitor.onSessionRequest(connector.device!!, 1)
        handler.processData(ChunkFrame(ChunkFrame.Type.SINGLE, 0, byteArrayOf(1, 2, 3)).toBytes())
        // The reply frame is decoded to its payload, which is the card's reversed command.
        assertArrayEquals(byteArrayOf(3, 2, 1), ChunkedFrameCodec().decodeFrame(handler.nextDataToSend()).payload)
        // The leading 0 is followed by 0x42; the app hears SUCCESS with payload [66], which is
        // 0x42.
        handler.processData(ChunkFrame(ChunkFrame.Type.CHUNK, 0, byteArrayOf(0, 0x42)).toBytes())
        assertEquals(listOf("opened A PROXIMITY", "closed SUCCESS [66]"), heard)
        assertEquals(1, connector.disconnects)
        assertEquals(listOf("SESSION", "SESSION"), reported.map { if (it is ErrorKeys) it.template.eventName else it })

        // the connector tells of the disconnection, then closes: the reader connection is free and the scan goes on
        monitor.onSessionClosed(connector.device, SessionState.DISCONNECTED)
        connector.close()
        looper.idle()
        // tryAcquire succeeding shows the throttle was released once the session closed; one
        // active scan shows scanning resumed.
        assertTrue(mobileKeys.throttle().tryAcquire(this))
        assertEquals(1, radio().activeScans.size)
    }

    @Test
    fun scanningStopsTheRadioAndRunsTheStopCallbackOnce() {
        val config = configuration()
        val controller = controller(config)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val intent = Intent(context, BleScanService::class.java)
        // The start fails, but the service exists, so stopScanning has a running service to stop.
        assertThrows(LinkageError::class.java) { Robolectric.buildService(BleScanService::class.java, intent).create().get().onStartCommand(intent, 0, 1) }
        // the service stops, then its component is disabled by a class looked up by a hidden name
        assertThrows(ClassNotFoundException::class.java) { controller.stopScanning() }
        // nextStoppedService shows stopService was issued before stopScanning threw.
        assertEquals(BleScanService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)

        // past it, the connection manager stops the monitor and then runs the callback on its queue
        val connectionManager = ReaderConnectionManager(context, config, queue, mobileKeys)
        assertThrows(LinkageError::class.java) { connectionManager.refreshModes() }
        session(connectionManager.field("centralController"), config)
        connectionManager.reapplyMode()
        var stopped = 0
        // The callback may arrive from another thread onto the queue, so the loop polls up to 100
        // times, about a second, idling the looper between checks.
        connectionManager.switchMode(callback = { stopped++ })
        repeat(100) { if (stopped == 0) { Thread.sleep(10); looper.idle() } }
        assertEquals(1, stopped)
        // Exactly one started and one stopped scan event, in that order.
        assertEquals(listOf(true, false), posted.filterIsInstance<ScanStateEvent>().map { it.isScanning })
        assertTrue(radio().activeScans.isEmpty())
        assertTrue(connectionManager.field<BleReaderMonitor>("centralController").session.stopped)
    }

    /**
     * Its only caller passes PERIPHERAL mode, whose start does not reach the central GATT
     * connector, so onStartCommand is expected not to throw here.
     */
    private fun startService(config: ScanConfiguration): KeyScanService {
        controller(config)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val intent = Intent(context, BleScanService::class.java).putExtra(KeyScanService.EXTRA_NOTIFICATION, Notification())
        return Robolectric.buildService(BleScanService::class.java, intent).create().get().also { it.onStartCommand(intent, 0, 1) }
    }

    /** A manager in DUAL mode past the GATT connector's stop (BaseGattConnector.kt:505), its central monitor scanning. */
    private fun dualManager(): ReaderConnectionManager {
        // DUAL mode runs a central monitor beside the peripheral side; refreshModes stops as in
        // the central tests and session() finishes the wiring.
        val config = configuration(BluetoothMode.DUAL)
        controller(config)
        val manager = ReaderConnectionManager(context, config, queue, mobileKeys)
        assertThrows(LinkageError::class.java) { manager.refreshModes() }
        session(manager.field("centralController"), config)
        manager.reapplyMode()
        return manager
    }

    // the GATT server's start stops on a hidden name (GattServerBase.java:84, BleGattServer.kt:50); its advertising goes on
    private fun advertisements(): Int {
        // The first idle throws when the GATT server start fails; the second runs the tasks still
        // queued, including the advertising start.
        assertThrows(NullPointerException::class.java) { looper.idle() }
        looper.idle()
        return shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount
    }

    @Test
    fun peripheralModeFromTheServiceAdvertisesEachLockChannelUntilTheServiceStops() {
        // Two lock channels, keys 1 and 2, so two advertisements are expected, and none once
        // onDestroy has run.
        val service = startService(ScanConfiguration(BluetoothMode.PERIPHERAL,
            mapOf(1 to UuidPair(lockService, lockService), 2 to UuidPair(lockService, lockService)), OpeningTriggerMediator(), true))
        assertEquals(2, advertisements())
        service.onDestroy()
        looper.idle()
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
    }

    @Test
    fun dualModeAdvertisesWhileTheScreenIsOffAndNfcNeedsItOn() {
        // NFC and host card emulation must be present and enabled for screen state to decide
        // between NFC and BLE advertising.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true)
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true)
        dualManager()
        // With the screen off BLE advertising starts; turning it back on stops it, 1 then 0.
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        assertEquals(1, advertisements())
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        looper.idle()
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
    }

    @Test
    fun theNfcStateReceiverTellsTheManagerAndGoesWithTheStop() {
        val manager = dualManager()
        // A lambda, so each call reads the receivers registered at that moment.
        val receivers = { shadowOf(context).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<ConnectionStateReceiver>() }
        // its action and extra are hidden (ConnectionStateReceiver.kt:22, :31, :38), so no broadcast reaches it;
        // past them, its listener tells the manager: with NFC off, readers are served over BLE
        (ConnectionStateReceiver::class.java.getDeclaredField("listener").apply { isAccessible = true }
            .get(receivers().single()) as ConnectionStateReceiver.Listener).onPrimaryState()
        assertEquals(1, advertisements())
        // switchMode without a callback stops the manager: advertising ends and the receiver is
        // unregistered.
        manager.switchMode()
        looper.idle()
        assertEquals(0, shadowOf(adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        assertTrue(receivers().isEmpty())
    }

    @Test
    fun aPeripheralSessionIsReportedWithTheReadersResultAndThenLetGo() {
        // The peripheral test needs its own MobileKeysImpl built with HceTest.OpenedSecureElement,
        // still reporting into sink.
        val manager = ReaderConnectionManager(context, configuration(BluetoothMode.PERIPHERAL), queue,
            MobileKeysImpl(sink, HceTest.OpenedSecureElement()))
        // In PERIPHERAL mode refreshModes is expected to complete.
        manager.refreshModes()
        val peripheral = manager.field<PeripheralModeController>("peripheralController")
        // past the GATT server's stop, a reader connects as the server hands it on, and ends its transaction
        val door = BleDevice("door", "00:00:00:00:00:0D")
        val session = peripheral.createSession(door)!!
        assertTrue(session.isAccepted(door))
        peripheral.onStateChanged(SessionState.CONNECTED)
        // The same end-of-transaction frame as the central test, so the CLOSED event's result
        // payload is [0x42].
        session.onData(ChunkFrame(ChunkFrame.Type.CHUNK, 0, byteArrayOf(0, 0x42)).toBytes())
        val events = posted.filterIsInstance<ConnectionEvent>()
        assertEquals(listOf(ConnectionEvent.Type.OPENED, ConnectionEvent.Type.CLOSED), events.map { it.type })
        assertEquals(door.address(), events.last().reader!!.address())
        assertArrayEquals(byteArrayOf(0x42), events.last().result!!.payload)
        assertEquals(listOf("SESSION", "SESSION"), reported.map { if (it is ErrorKeys) it.template.eventName else it })
        // After the transaction the controller no longer counts itself connected.
        assertFalse(peripheral.isConnected)
    }

    @Test
    fun aStopDuringAnOpeningWaitsForItAndCallsEachCallbackOnce() {
        val config = configuration()
        val monitor = monitor()
        val connector = Connector()
        radio().addScanResult(result("00:00:00:00:00:0A", -50, advertisement("A", -60)))
        session(monitor, config, connector)
        monitor.startScanning2()
        looper.idle()
        // the reader leaves while the session goes on (a stop with readers cached meets EntryStore.kt:24)
        monitor.session.readerCache.expireEntries(Long.MAX_VALUE)
        val calls = mutableListOf<String>()
        // With the session open the stop callback is held back; it runs when the session closes,
        // and a callback added after that runs at once.
        monitor.onStopped { calls += "first" }
        assertEquals(listOf<String>(), calls)
        // Taken before close(), which clears connector.device.
        val reader = connector.device
        connector.close()
        monitor.onSessionClosed(reader, SessionState.DISCONNECTED)
        assertEquals(listOf("first"), calls)
        monitor.onStopped { calls += "second" }
        assertEquals(listOf("first", "second"), calls)
    }

    @Test
    fun aNetworkReaderIsOpenedOverTheNetworkAndOverBleWhenThatFails() {
        val config = configuration(trigger = OpeningTriggerMediator(ConnectionMode.BLE_AND_NETWORK))
        controller(config)
        val monitor = monitor()
        val connector = Connector()
        // Flags 2 plus an address advertise C as a network reader.
        radio().addScanResult(result("00:00:00:00:00:0C", -50, advertisement("C", -60, flags = 2, address = "127.0.0.1:4000")))
        session(monitor, config, connector)
        monitor.startScanning2()
        looper.idle()
        // a hidden string stands between the scheme and the address (BleReaderMonitor.kt:114)
        assertEquals(listOf("tcp127.0.0.1:4000"), network.opened.map { it.toString() })
        // The connector receiving C shows the BLE opening after the network attempt recorded
        // above.
        assertEquals("00:00:00:00:00:0C", connector.device!!.address())
    }

    @Test
    fun openingDeciderChoosesBleOrTheNetwork() {
        // Yields "<ble result> <callbacks>"; the network callback records the fallback flag it was
        // given.
        val decide = { mode: ConnectionMode, networkReader: Boolean ->
            val calls = mutableListOf<String>()
            val reader = Reader("R", "R", AdvertisementParser(302).parse(advertisement("R", -60, if (networkReader) 2 else 0, "h")), null, -50)
            val ble = OpeningDecider.dispatchOpening(context, OpeningTriggerMediator(mode, null, true), OpeningType.PROXIMITY, reader,
                { _, _, fallback -> calls += "network $fallback" }, { calls += "refused" })
            "$ble $calls"
        }
        // BLE_ONLY opens over BLE; BLE_AND_NETWORK sends a network reader to the network with
        // fallback true; NETWORK_ONLY does so with fallback false; a non-network reader goes to
        // BLE under BLE_AND_NETWORK and is refused under NETWORK_ONLY.
        assertEquals("true []", decide(ConnectionMode.BLE_ONLY, true))
        assertEquals("false [network true]", decide(ConnectionMode.BLE_AND_NETWORK, true))
        assertEquals("false [network false]", decide(ConnectionMode.NETWORK_ONLY, true))
        assertEquals("true []", decide(ConnectionMode.BLE_AND_NETWORK, false))
        assertEquals("false [refused]", decide(ConnectionMode.NETWORK_ONLY, false))
    }

    @Test
    fun rssiLevelsAndTheProximityThreshold() {
        // Boundary pairs: -42 is the last RSSI at level 10, -43 drops to 9, and -69 is still level
        // 1 while -70 is 0.
        assertEquals(10, BleScanManager.rssiLevelForRssi(-42))
        assertEquals(9, BleScanManager.rssiLevelForRssi(-43))
        assertEquals(1, BleScanManager.rssiLevelForRssi(-69))
        assertEquals(0, BleScanManager.rssiLevelForRssi(-70))
        val trigger = OpeningTriggerMediator().apply { start() }
        val reader = Reader("R", "R", AdvertisementParser(302).parse(advertisement("R", -60)), null, 0)
        // The reader advertises -60, and -60 opens while -61 does not, so the threshold is
        // inclusive.
        assertFalse(trigger.shouldOpen(trigger, reader, -61))
        assertTrue(trigger.shouldOpen(trigger, reader, -60))
        // The same advertisement parsed with AdvertisementParser(1) never opens, even at RSSI 0.
        assertFalse(trigger.shouldOpen(trigger, Reader("S", "S", AdvertisementParser(1).parse(advertisement("S", -60)), null, 0), 0))
    }

    @Test
    fun throttleHasOneOwnerAndRefusesAHolderPastTwentySeconds() {
        // A mutable clock lets the test move time by assignment.
        var now = 0L
        val throttle = Throttle(object : Clock { override fun now() = now })
        assertTrue(throttle.tryAcquire("ble"))
        assertFalse(throttle.tryAcquire("nfc"))
        // Only the owner can release: "nfc" cannot, "ble" can, with a 500 delay.
        assertFalse(throttle.releaseAfter("nfc"))
        assertTrue(throttle.releaseAfter("ble", 500))
        now = 499
        // The release takes effect at exactly 500: at 499 "nfc" is still refused.
        assertFalse(throttle.tryAcquire("nfc"))
        now = 500
        assertTrue(throttle.tryAcquire("nfc"))
        now = 20_501
        // "nfc" has held since 500, so at 20_501 it has held 20_001, past 20_000, and the next
        // acquire throws.
        assertThrows(IllegalStateException::class.java) { throttle.tryAcquire("ble") }
    }

    @Test
    fun retriesBackOffAndTheTaskEndsWhenTheyRunOut() {
        val delays = mutableListOf<Long>()
        // ScheduledThreadPoolExecutor.execute schedules with zero delay in nanoseconds, so those
        // calls run; other schedules record their delay and run a no-op.
        val executor = object : ScheduledThreadPoolExecutor(1) {
            // the task's retries are recorded, not run; execute() comes here too, in nanoseconds
            override fun schedule(command: Runnable, delay: Long, unit: TimeUnit) =
                if (unit == TimeUnit.NANOSECONDS) super.schedule(command, delay, unit) else super.schedule(Runnable {}, 0, unit).also { delays += delay }
        }
        val ended = mutableListOf<Boolean>()
        val task = RetryingScheduledTask(executor,
            Callable { RetryingScheduledTask.RetryResult(false, object : TaskResult {
                override val isSuccess = false
                override fun report() { ended += isSuccess }
            }) }, RetryPolicy.defaultPolicy())
        // The first two runs schedule retries 3000 and 9000 apart; the third ends the task, whose
        // result then reports once.
        repeat(3) { task.run() }
        assertEquals(listOf(3000L, 9000L), delays)
        assertFalse(task.get(1, TimeUnit.SECONDS).retry)
        executor.shutdown()
        executor.awaitTermination(1, TimeUnit.SECONDS)
        assertEquals(listOf(false), ended)
    }

    @Test
    fun aBackgroundBlockThatReturnsNullIsASuccess() {
        val heard = mutableListOf<String>()
        // The block runs inline and returns null; looper.idle() delivers the outcome, which is the
        // success callback with null.
        runOn<String?>({ it.run() }, { null }, { heard += "failed" }, { heard += "returned $it" })
        looper.idle()
        assertEquals(listOf("returned null"), heard)
    }

    @Test
    fun modeChangesAddAndDropThePeripheralAndItsScreenReceiver() {
        val config = configuration()
        val connectionManager = ReaderConnectionManager(context, config, queue, mobileKeys)
        // The listener is set after initMode, so only later mode changes reach the manager: DUAL
        // adds one screen receiver, CENTRAL removes it, and after stopScan DUAL adds none.
        connectionManager.initMode(BluetoothMode.CENTRAL)
        config.setListener(connectionManager)
        config.setBluetoothMode(BluetoothMode.DUAL)
        val screen = { shadowOf(context).registeredReceivers.count { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) } }
        assertEquals(1, screen())
        config.setBluetoothMode(BluetoothMode.CENTRAL)
        assertEquals(0, screen())
        config.stopScan()
        config.setBluetoothMode(BluetoothMode.DUAL)
        assertEquals(0, screen())
    }

    @Test
    fun aServiceStartRefusedForItsPermissionsDoesNotKeepItFromStartingLater() {
        controller(configuration())
        val intent = Intent(context, BleScanService::class.java)
        val service = Robolectric.buildService(BleScanService::class.java, intent).create().get()
        // Without permissions the service stops itself.
        service.onStartCommand(intent, 0, 1)
        assertTrue(shadowOf(service).isStoppedBySelf)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // After permissions are granted a second start gets as far as the GATT connector load, so
        // the refused start left nothing marking the service as started.
        assertThrows(LinkageError::class.java) { service.onStartCommand(intent, 0, 2) }
    }
}

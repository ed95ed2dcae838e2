/*
 * Robolectric tests that drive host card emulation, network readers and a BLE secure channel
 * against a simulated card. Each test first calls start(), which can personalise the simulated
 * secure element with PUT DATA commands. It then builds MobileKeysImpl and ReaderControllerImpl
 * and writes both into the MobileKeysApi instance by reflection. APDUs then arrive through a
 * freshly built HceService, a TCP socket or a channel object. Bus events of the two registered
 * classes collect in events between the @Before and @After hooks, and ConnectionEvents calls
 * collect as strings in analytics.
 */
package app.ble.gatt

import android.content.Intent
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.cardemulation.HostApduService
import android.os.PowerManager
import com.assaabloy.mobilekeys.api.EventReceiver
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkConnectionCallback
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.mobilekeys.api.network.NetworkConnectionListener
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.api.network.NfcTagNetworkReaderActivity
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.commands.SeosObjects
import com.assaabloy.seos.access.domain.DataObject
import com.assaabloy.seos.access.domain.Metadata
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.util.SeosConstants
import com.licel.jcardsim.base.AppletFactory
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class HceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The bus that listen and stopListening register on, and that the network tests hand to their
     * controllers and event sources.
     */
    private val bus = EventManager.getInstance(context)
    private val seosAid = SeosConstants.getSeosAppletAid()
    /**
     * These bytes serve as the key's Oid during personalisation, as the ADF the tests select, and
     * (first two bytes) as the key's Metadata.
     */
    private val keyOid = HexUtils.toBytes("2B0601040181E43801")
    /**
     * Expected answer to a SELECT of the Seos AID: a fixed prefix, the AID in hex, then the 9000
     * success status word.
     */
    private val fci = "6F0A8408" + HexUtils.toHex(seosAid) + "9000"
    /**
     * Filled in delivery order by receiver; hceEvents turns it into comparable strings.
     */
    private val events = mutableListOf<Any>()
    private val analytics = mutableListOf<String>()
    private val receiver = object : EventReceiver { override fun onEvent(event: Any) { events += event } }
    /**
     * Only these two classes are registered, so the refused-reader test adds its own receiver for
     * NetworkConnectionEvent.
     */
    private val eventClasses = listOf(HceConnectionEvent::class.java, ReaderErrorEvent::class.java)
    private val openedNetworkReaders = mutableListOf<String>()
    /**
     * Every ConnectionEvents call appends its method name and its arguments, with ErrorKeys shown
     * by template.eventName. A call without arguments has null args, and orEmpty leaves just the
     * name. A call with arguments gives entries such as "onError SESSION".
     */
    private val sink = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ConnectionEvents::class.java)) { _, method, args ->
        analytics += method.name + args?.joinToString(prefix = " ") { if (it is ErrorKeys) it.template.eventName else it.toString() }.orEmpty()
        // A Java proxy handler that returns null only suits methods with a void or reference
        // return type.
        null
    } as ConnectionEvents

    /**
     * The secure element as SeosSecureElementConnection has it once open. Opening it stops in the
     * applet install (ChunkCipher.java:32, hidden install parameters): the card installs both applets here.
     */
    open class OpenedSecureElement : SecureElementConnection {
        /**
         * Both applets live on this one card, and every select and send on this connection goes to
         * it.
         */
        val card = CardSimulator()
        /**
         * Tracks open and close so the tests can see when the reader session releases the secure
         * element.
         */
        private var open = false

        /**
         * The file-system applet is installed first, then SeosApplet with the default install
         * parameters from SeosAppletIds. wrap turns each AID array into the form the card takes.
         */
        init {
            val fileSystem = SeosConstants.getSeosFileSystemAppletAid()
            card.install(card.wrap(fileSystem, 0, fileSystem.size.toByte()), AppletFactory { b, o, l -> FileSystemApplet(256).setKey(b, o, l) },
                fileSystem, 0, fileSystem.size.toByte())
            val seos = SeosConstants.getSeosAppletAid()
            // installParameters receives an empty byte array here.
            val params = SeosAppletIds.getDefault().installParameters(ByteArray(0))
            card.install(card.wrap(seos, 0, seos.size.toByte()), AppletFactory { b, o, l -> SeosApplet.init(b, o, l) }, params, 0, params.size.toByte())
        }

        /**
         * check throws IllegalStateException if open is called twice without a close in between,
         * so a double open fails loudly in the tests.
         */
        override fun open() = check(!open).also { open = true }
        /**
         * The card is closed before the flag is cleared, which the tests then read through
         * isConnectionOpen.
         */
        override fun close() = card.close().also { open = false }
        override fun isConnectionOpen() = open
        /**
         * The aid argument is ignored: every select goes to the Seos applet, and only the protocol
         * byte depends on on.
         */
        override fun select(aid: ByteArray, on: Boolean): ApduResult {
            card.setProtocol(if (on) 0x81.toByte() else 0)
            val seos = SeosConstants.getSeosAppletAid()
            return ApduResult(card.selectApplet(card.wrap(seos, 0, seos.size.toByte())))
        }

        /**
         * A select without the flag uses the protocol value 0.
         */
        override fun select(aid: ByteArray) = select(aid, false)
        /**
         * Raw command bytes go to the card, and its response bytes are wrapped unchanged.
         */
        override fun send(command: ApduCommand) = ApduResult(card.transmit(command.toBytes()))
        override fun getName() = ""
        /**
         * Uninstall and vault removal report success without touching the card, and listeners are
         * dropped.
         */
        override fun uninstall(parameters: AsynchronousUninstallParameters?) = SecureElementConnection.UninstallResult.OK
        override fun removeVault() = true
        override fun registerListener(listener: SecureElementListener?) {}
        override fun unregisterListener(listener: SecureElementListener?) {}
        override fun requiresSelectAid() = false
    }

    /**
     * Registers the receiver once per event class before each test.
     */
    @Before
    fun listen() = eventClasses.forEach { bus.addEventReceiver(receiver, it) }

    /**
     * Undoes each registration from listen, so the bus keeps no receiver of a finished test.
     */
    @After
    fun stopListening() = eventClasses.forEach { bus.removeEventReceiver(receiver, it) }

    /**
     * Builds a PUT DATA command from the factory's header and the object's TLV encoding, with no
     * expected length. It returns hex because ApduCommandCollector.fromHexStrings takes strings.
     */
    private fun put(obj: SeosObject) = ApduCommand(SeosApduFactory.putDataCommand().header, obj.tlvEncode(), null).toHexString()

    /** The SDK as MobileKeysApi holds it past its start's stop (DeviceSettings.java:55), over a personalised secure element. */
    private fun start(nfc: NfcParameters = NfcParameters(), personalised: Boolean = true, connection: SecureElementConnection = OpenedSecureElement()): MobileKeysImpl {
        // The script writes, in list order, the header object under Asn1SeosHeader.SEOS_TAG and
        // the endpoint parameters, then the key's Oid, its Metadata and an OTP value of twenty
        // zero bytes.
        if (personalised) {
            val header = DERSequence(arrayOf(ASN1Integer(1), ASN1Integer(42), ASN1Integer(6))).encoded
            val endpoint = listOf(DataObject(Asn1SeosHeader.SEOS_TAG, header), DataObject(SeosObjects.ENDPOINT_PARAMETERS.tag(), HexUtils.toBytes("800101")))
            val key = listOf(Oid(keyOid), Metadata(keyOid.copyOf(2)), DataObject(SeosObjects.OTP_VALUE.tag(), ByteArray(20)))
            SessionOpener(connection, object : Callback { override fun onComplete() {} })
                .runOfflineScript(ApduCommandCollector.fromHexStrings((endpoint + key).map { put(it) }))
        }
        // Every DeviceFacts call on this proxy returns null.
        val credentials = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DeviceFacts::class.java)) { _, _, _ -> null } as DeviceFacts
        // MobileKeysImpl gets the connection and credentials only when it is an
        // OpenedSecureElement. Any other connection serves personalisation alone, and
        // MobileKeysImpl is then built from sink only.
        val keys = if (connection is OpenedSecureElement) MobileKeysImpl(sink, connection, credentials) else MobileKeysImpl(sink)
        // A stub network controller: it records each URI given to openNetworkReader and answers
        // false to the synchronous variant.
        val network = object : NetworkReaderController {
            override fun networkConfiguration() = NetworkParameters(0, 0)
            override fun openNetworkReader(uri: Uri) {
                openedNetworkReaders += uri.toString()
            }
            override fun openNetworkReaderSynchronous(uri: Uri) = false
        }
        // The reader controller combines a central-mode BLE scan configuration with the caller's
        // NfcParameters and the stub network controller.
        val controller = ReaderControllerImpl(context, ScanConfiguration(BluetoothMode.CENTRAL, emptyMap(), OpeningTriggerMediator(), true), nfc, network)
        // Both fields are overwritten on each call, so a test that calls start several times works
        // against the last setup only.
        for ((field, value) in listOf("mobileKeys" to keys, "readerConnectionController" to controller)) {
            MobileKeysApi::class.java.getDeclaredField(field).apply { isAccessible = true }.set(MobileKeysApi.getInstance(), value)
        }
        // Tests inspect the returned instance for throttle() and readbackScheduled.
        return keys
    }

    /**
     * Each call builds a new HceService and runs its onCreate.
     */
    private fun service() = Robolectric.buildService(HceService::class.java).create().get()

    /**
     * An unanswered command stays null instead of hex, so assertNull shows that the reader was
     * ignored.
     */
    private fun HceService.send(command: ApduCommand) = processCommandApdu(command.toBytes(), null)?.let { HexUtils.toHex(it) }

    private fun HceService.select(aid: ByteArray = seosAid) = send(SeosApduFactory.selectAidCommand(aid))

    /**
     * An HceConnectionEvent becomes "type reason info", for example "OPENED -1 INFO_NO_INFO"; any
     * other event becomes its simple class name.
     */
    private fun hceEvents() = events.map { event ->
        if (event is HceConnectionEvent) "${event.eventType} ${event.reason} ${event.info}" else event.javaClass.simpleName
    }

    @Test
    fun readerTapIsAnsweredThroughTheReaderSessionAndReportedOnTheBus() {
        // With the SDK's own secure element the key check stops in the applet install, so no reader is answered.
        start(personalised = false, connection = SecureElementConnector.create())
        assertNull(service().select())

        // Now a personalised OpenedSecureElement: the Seos select, the ADF select of keyOid and
        // the OTP counter read are all answered.
        val connection = OpenedSecureElement()
        val keys = start(connection = connection)
        val service = service()
        assertEquals(fci, service.select())
        assertEquals("9000", service.send(SeosApduFactory.selectAdfCommand(0, arrayOf(keyOid))))
        assertEquals("DF420800000000000000009000", service.send(SeosApduFactory.getDataCommand(SeosObjects.OTP_COUNTER_VALUE.tag().encode())))
        // The secure element stays open for the whole transaction.
        assertTrue(connection.isConnectionOpen)

        // Link loss closes it here at once, with reason 0; the deselects in later tests give
        // reason 1.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        assertFalse(connection.isConnectionOpen)
        assertEquals(listOf("OPENED -1 INFO_NO_INFO", "CLOSED 0 INFO_NO_INFO"), hceEvents())
        assertTrue(keys.readbackScheduled)
    }

    @Test
    fun networkReaderIsOpenedOverTcpAndItsApdusRelayed() {
        // Personalised setup, so the relayed APDUs below get real answers.
        val keys = start()
        val heard = mutableListOf<String>()
        val callback = NetworkConnectionCallback(context)
        // Each session callback is recorded as a string, so the order of open, info and close can
        // be compared.
        callback.registerReceiver(object : NetworkConnectionListener {
            override fun onNetworkSessionOpened(identifier: String) { heard += "opened $identifier" }
            override fun onNetworkSessionClosed(identifier: String) { heard += "closed $identifier" }
            override fun onNetworkSessionInfo(identifier: String, info: ReaderConnectionInfoType) { heard += "$info $identifier" }
        })
        // A loopback server on a free port with a backlog of one; accept waits at most five
        // seconds.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            server.soTimeout = 5000
            val controller = ReaderNetworkController(NetworkParameters(2000, 2000), bus)
            // The identifier the listener should hear: host, port and path together.
            val id = "127.0.0.1:${server.localPort}/door"
            // It connects (to the URI's host, not host + path), then looks a class up by a hidden name: it stops
            // there (SocketResourceAdapter.kt:57), and its close (:134) stops the same way.
            assertThrows(ClassNotFoundException::class.java) {
                controller.openNetworkReaderSynchronous(Uri.parse("tcp://127.0.0.1:${server.localPort}/door"))
            }
            // Takes the controller's pending connection off the queue, so the reader thread's
            // accept below gets the test's own socket.
            server.accept().close()
            assertEquals(listOf("opened $id", "closed $id"), heard)

            // Past the stop: the same loop over a TCP connection, through the test's own SeosResource.
            val socket = Socket("127.0.0.1", server.localPort).apply { soTimeout = 2000 }
            // read returns null once read gives 0 or -1, which happens after the reader thread
            // closes its end. Each read is parsed into one command.
            val resource = object : SeosResource {
                val buffer = ByteArray(1024)
                override fun open() {}
                override fun read() = socket.getInputStream().read(buffer).takeIf { it > 0 }?.let { ApduCommand.parse(buffer.copyOf(it)) }
                override fun write(result: ApduResult) = socket.getOutputStream().write(result.toBytes())
                override fun close() = socket.close()
            }
            val answers = mutableListOf<String>()
            // Plays the reader: sends the three commands in order and records one answer per
            // command. Each answer is assumed to arrive in a single read of up to 1024 bytes.
            // Closing peer at the end of use ends the resource's read loop.
            val reader = thread {
                server.accept().use { peer ->
                    peer.soTimeout = 2000
                    for (command in listOf(SeosApduFactory.selectAidCommand(seosAid), SeosApduFactory.selectAdfCommand(0, arrayOf(keyOid)),
                            SeosApduFactory.getDataCommand(SeosObjects.OTP_COUNTER_VALUE.tag().encode()))) {
                        peer.getOutputStream().write(command.toBytes())
                        val answer = ByteArray(1024)
                        answers += HexUtils.toHex(answer.copyOf(peer.getInputStream().read(answer)))
                    }
                }
            }
            // The event source is named "reader", so its open and close reach the registered
            // listener under that identifier.
            assertTrue(runResource(keys, ConnectionEventSource("reader", bus), resource, ReaderSessionType.EXPECTED_MESSAGE))
            reader.join(5000)
            assertEquals(listOf(fci, "9000", "DF420800000000000000009000"), answers)
            // drop(2) skips the opened and closed entries from the first, refused connection.
            assertEquals(listOf("opened reader", "closed reader"), heard.drop(2))
        }
        callback.unregisterReceiver()
        assertTrue(keys.readbackScheduled)
    }

    @Test
    fun hceSharesTheThrottleWithBleOpeningsAndBacksOffAfterTheOpening() {
        // A sixty-second back-off after each completed opening.
        val keys = start(NfcParameters(transactionBackOff = 60_000))
        val service = service()
        val bleOpening = Any()
        // A BLE opening holds the shared throttle, so the reader's select goes unanswered and no
        // event is posted.
        assertTrue(keys.throttle().tryAcquire(bleOpening))
        assertNull(service.select())
        assertTrue(events.isEmpty())
        keys.throttle().releaseAfter(bleOpening)

        assertEquals(fci, service.select())
        // The HCE opening now holds the throttle, so a BLE opening is refused.
        assertFalse(keys.throttle().tryAcquire(bleOpening))
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED)
        // The opening is complete: neither a reader nor a BLE opening may start during the back-off.
        assertNull(service.select())
        assertFalse(keys.throttle().tryAcquire(bleOpening))
        assertEquals(listOf("OPENED -1 INFO_NO_INFO", "CLOSED 1 INFO_NO_INFO"), hceEvents())
    }

    @Test
    fun transactionsOfOneOpeningShareItsOpenedAndClosedEvents() {
        // The opening needs two transactions, so the first link loss leaves it open and posts only
        // OPENED.
        start(NfcParameters(numberOfNfcTransactionsNeeded = 2))
        val service = service()
        service.select()
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        assertEquals(1, events.size)
        service.select()
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED)
        assertEquals(listOf("OPENED -1 INFO_NO_INFO", "CLOSED 1 INFO_NO_INFO"), hceEvents())

        // A lone transaction: the opening is given up 750 ms after the reader left.
        events.clear()
        service.select()
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS)
        // Idling 749 ms and then 1 ms brackets the 750 ms deadline exactly.
        ShadowLooper.idleMainLooper(749, TimeUnit.MILLISECONDS)
        assertEquals(1, events.size)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertEquals(listOf("OPENED -1 INFO_NO_INFO", "CLOSED 0 INFO_NO_INFO"), hceEvents())
    }

    @Test
    fun secondSelectOtherAidsAndBadCommandsInOneTransaction() {
        start()
        val service = service()
        assertEquals(fci, service.select())
        // A second select within the same transaction gets the same answer and posts no second
        // OPENED.
        assertEquals(fci, service.select())
        // A different AID is refused and reported as INFO with FILE_NOT_FOUND.
        assertEquals("6A82", service.select(HexUtils.toBytes("A0000000031010")))
        // A three-byte command, shorter than a full header, produces a ReaderErrorEvent and then
        // INFO with WRONG_LENGTH, in that order.
        assertEquals("6700", HexUtils.toHex(service.processCommandApdu(HexUtils.toBytes("00A404"), null)!!))
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED)
        assertEquals(listOf("OPENED -1 INFO_NO_INFO", "INFO -1 FILE_NOT_FOUND", "ReaderErrorEvent", "INFO -1 WRONG_LENGTH",
            "CLOSED 1 INFO_NO_INFO"), hceEvents())
        val error = events.filterIsInstance<ReaderErrorEvent>().single()
        assertEquals(ReaderSessionType.READER_SESSION, error.sessionType)
        assertTrue(error.error is IllegalArgumentException)
    }

    @Test
    fun readerIsAnsweredOnlyWithKeysWhenAllowedAndWhileTheScreenIsOnOrAllowedOff() {
        // No keys, then a predicate that refuses: neither reader is answered.
        start(personalised = false)
        assertNull(service().select())
        start(NfcParameters(attemptNfcPredicate = { false }))
        assertNull(service().select())

        // The screen stays off for the rest of this test, so a plain start is ignored and only
        // attemptNfcWithScreenOff gets an answer.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        start()
        assertNull(service().select())
        start(NfcParameters(attemptNfcWithScreenOff = true))
        val service = service()
        assertEquals(fci, service.select())
        service.onDeactivated(HostApduService.DEACTIVATION_DESELECTED)
        // Only OPENED and CLOSED from the last service are counted.
        assertEquals(2, events.size)
    }

    @Test
    fun silentReaderIsReleasedAfterTheTimeout() {
        val connection = OpenedSecureElement()
        // A reader that sends nothing after the select is released after 100 ms.
        start(NfcParameters(timeout = 100), connection = connection)
        val service = service()
        service.select()
        // At 99 ms the session still holds the secure element; one more millisecond closes it with
        // reason -1.
        ShadowLooper.idleMainLooper(99, TimeUnit.MILLISECONDS)
        assertTrue(connection.isConnectionOpen)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        assertFalse(connection.isConnectionOpen)
        assertEquals(listOf("OPENED -1 INFO_NO_INFO", "CLOSED -1 INFO_NO_INFO"), hceEvents())
    }

    @Test
    fun refusedNetworkReaderIsReportedWithoutTouchingTheSecureElement() {
        val keys = start()
        val heard = mutableListOf<Any>()
        val networkEvents = object : EventReceiver { override fun onEvent(event: Any) { heard += event } }
        bus.addEventReceiver(networkEvents, NetworkConnectionEvent::class.java)
        // use closes the server right after reading its port, so nothing listens there when the
        // controller connects.
        val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertThrows(ClassNotFoundException::class.java) {
            ReaderNetworkController(NetworkParameters(500, 500), bus).openNetworkReaderSynchronous(Uri.parse("tcp://127.0.0.1:$port"))
        }
        bus.removeEventReceiver(networkEvents, NetworkConnectionEvent::class.java)
        // Names the event type and adds the info for EVENT_DATA, giving SESSION_OPEN, then the
        // error, then SESSION_CLOSE.
        assertEquals(listOf("SESSION_OPEN", "EVENT_DATA UNKNOWN_ERROR", "SESSION_CLOSE"), heard.map {
            it as NetworkConnectionEvent
            if (it.eventType.name == "EVENT_DATA") "EVENT_DATA ${it.info}" else it.eventType.name
        })
        // The reader session never reached the secure element, so closing it opened none (nor asked for a readback).
        assertFalse(keys.readbackScheduled)
        // Both analytics calls come from the refused session.
        assertEquals(listOf("onDetail SESSION", "onError SESSION"), analytics)
    }

    @Test
    fun bleChannelReopensItsReaderSessionAfterClosingIt() {
        val connection = OpenedSecureElement()
        // The channel is built over the returned keys as a DEFAULT_READER session.
        val channel = start(connection = connection).let { SeosApduReader(it, ReaderSessionType.DEFAULT_READER).secureChannel() }
        // Running the same round twice shows that a closed channel opens again and that
        // lastResponse starts at null each time.
        repeat(2) {
            assertNull(channel.lastResponse())
            assertTrue(channel.isOpen())
            assertEquals(fci, HexUtils.toHex(channel.transceive(SeosApduFactory.selectAidCommand(seosAid).toBytes())))
            // Closing the channel also closes the secure element.
            channel.close()
            assertFalse(connection.isConnectionOpen || channel.isOpen())
        }
    }

    @Test
    fun tagOpensItsNetworkReaderOnlyWhenTheAppAllowsIt() {
        start()
        // An NDEF tag intent whose URI names a TCP network reader.
        val tag = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("tcp://127.0.0.1:9"))
        // While the activity is disabled, creating it finishes it without opening the reader.
        assertTrue(Robolectric.buildActivity(NfcTagNetworkReaderActivity::class.java, tag).create().get().isFinishing)
        NfcTagNetworkReaderActivity.setEnabled(true)
        Robolectric.buildActivity(NfcTagNetworkReaderActivity::class.java, tag).create()
        // Restores the disabled state, which later tests start from.
        NfcTagNetworkReaderActivity.setEnabled(false)
        // Only the launch made while the activity was enabled reached the stub controller's
        // openNetworkReader.
        assertEquals(listOf("tcp://127.0.0.1:9"), openedNetworkReaders)
    }
}

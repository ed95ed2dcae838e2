/*
 * Exercises the secure-element layer under Robolectric. A jCardSim CardSimulator hosts a
 * FileSystemApplet and the Seos applet, SessionOpener runs offline personalisation scripts and
 * sessions over a connection, and KeyLister, OtpReader and reader sessions read back what was
 * written. The private helpers build the card (installApplets, readAllPages), the opener and PUT
 * DATA scripts, and a test must call personalise before any key can be listed or read. The
 * remaining tests check APDU parsing and encoding, status words, BER-TLV reading, VarInt and the
 * DER header format, and how failures close the connection or come out as ApiException codes.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.SessionException
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.commands.SeosObjects
import com.assaabloy.seos.access.domain.DataObject
import com.assaabloy.seos.access.domain.Metadata
import com.assaabloy.seos.access.domain.Oid
import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject
import com.assaabloy.seos.access.util.SeosConstants
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeys
import com.licel.jcardsim.base.AppletFactory
import java.io.ByteArrayInputStream
import java.io.IOException
import java.lang.reflect.Proxy
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERSequence
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureElementTest {
    private val seosAid = SeosConstants.getSeosAppletAid()
    private val fileSystemAid = SeosConstants.getSeosFileSystemAppletAid()
    /**
     * The single ADF identifier used across the tests, as OID content bytes; its first two bytes
     * double as that key's metadata in personalise.
     */
    private val keyOid = HexUtils.toBytes("2B0601040181E43801")
    /**
     * The 20-byte ASCII secret of the RFC 4226 test vectors, so the first two OTPs read for a
     * personalised key must be 755224 and 287082.
     */
    private val otpSecret = "12345678901234567890".toByteArray()

    /**
     * Builds the simulator's AID from the whole array; the length is passed as a byte, so it only
     * holds for arrays shorter than 128 bytes.
     */
    private fun CardSimulator.aid(bytes: ByteArray) = wrap(bytes, 0, bytes.size.toByte())

    /**
     * Installs the two applets as SeosAppletManager.installApplet would past its stop: the file-system
     * applet as its base FileSystemApplet (ChunkCipher cannot be set up), loaded with stored pages the way
     * ChunkCipher.setup loads them, then the Seos applet.
     */
    private fun installApplets(card: CardSimulator, pages: Array<ByteArray> = emptyArray()): FileSystemApplet {
        // The factory hands the install data (buffer, offset, length) to setKey on a
        // FileSystemApplet of PAGE_SIZE pages; the install data here is the file-system AID
        // itself.
        card.install(card.aid(fileSystemAid), AppletFactory { b, o, l -> FileSystemApplet(PAGE_SIZE).setKey(b, o, l) },
            fileSystemAid, 0, fileSystemAid.size.toByte())
        // The installed instance is fetched so stored pages can be loaded into it and, later, read
        // back by readAllPages.
        val fileSystem = card.installedApplet(card.aid(fileSystemAid)) as FileSystemApplet
        // Page 0 is written at index 0 with no push; each later page is written at the current
        // nextIndex and then pushed, so pages keep the order of the array they came from.
        pages.forEachIndexed { i, page ->
            fileSystem.decryptFrom(page, 0, if (i == 0) 0 else fileSystem.nextIndex(), 0, page.size.toShort())
            if (i > 0) fileSystem.pushPage(0, fileSystem.nextIndex())
        }
        // The Seos applet goes in second, after the file-system applet, with the default install
        // parameters and no extra data.
        val params = SeosAppletIds.getDefault().installParameters(ByteArray(0))
        card.install(card.aid(seosAid), AppletFactory { b, o, l -> SeosApplet.init(b, o, l) }, params, 0, params.size.toByte())
        return fileSystem
    }

    /** Every page, as SeosSecureElementConnection.readAllChunks reads them for SecureElementStore. */
    private fun readAllPages(fileSystem: FileSystemApplet) = Array(fileSystem.nextIndex().toInt()) { i ->
        ByteArray(if (i == 0) FileSystemApplet.FIRST_PAGE_SIZE.toInt() else 32767).also { fileSystem.writeRecord(i.toShort(), 0, it) }
    }

    /**
     * Each call makes a new SessionOpener whose completion callback does nothing; tests that must
     * share card state pass the same connection to every opener.
     */
    private fun opener(connection: SecureElementConnection = HceTest.OpenedSecureElement()) =
        SessionOpener(connection, object : Callback { override fun onComplete() {} })

    /**
     * PUT DATA header plus the object's TLV encoding as data, with no Le, rendered as hex for
     * ApduCommandCollector.
     */
    private fun put(obj: SeosObject) = ApduCommand(SeosApduFactory.putDataCommand().header, obj.tlvEncode(), null).toHexString()

    /** Personalises keys as a server's offline script would: each ADF, its metadata and OTP secret. */
    private fun SessionOpener.personalise(vararg oids: ByteArray) = runOfflineScript(ApduCommandCollector.fromHexStrings(
        oids.flatMap { listOf(put(Oid(it)), put(Metadata(it.copyOf(2))), put(DataObject(SeosObjects.OTP_VALUE.tag(), otpSecret))) }))

    @Test
    fun openingStopsInTheAppletInstallAndTheCardRunsPastIt() {
        // The file-system applet's install parameters (SeosAppletIds.APPLET_C) are hidden, so they are empty.
        val connector = SecureElementConnector.create()
        // The assertion pins the innermost frame of the thrown exception to createCipher, and the
        // connector must report itself closed afterwards.
        assertEquals("createCipher", assertThrows(ArrayIndexOutOfBoundsException::class.java) { connector.open() }.stackTrace[0].methodName)
        assertFalse(connector.isConnectionOpen)
        // ConnectionFactory's key store stops before: PrefsKeyStore.load looks a class up by a hidden name.
        val events = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ConnectionEvents::class.java)) { _, _, _ -> null } as ConnectionEvents
        assertThrows(ClassNotFoundException::class.java) { ConnectionFactory(RuntimeEnvironment.getApplication()).createConnection(events).open() }

        // Given install parameters ([Li] AID [Lc] C [La] page size), ChunkCipher installs, and its setup stops.
        val card = CardSimulator()
        // Laid out as [Li][AID][Lc=1][C=0][La=2][0x01 0x00], so the page size read back is 0x0100
        // = 256.
        val params = byteArrayOf(fileSystemAid.size.toByte()) + fileSystemAid + byteArrayOf(1, 0, 2, 1, 0)
        card.install(card.aid(fileSystemAid), AppletFactory { b, o, l -> ChunkCipher.createCipher(b, o, l) }, params, 0, params.size.toByte())
        val chunkCipher = card.installedApplet(card.aid(fileSystemAid)) as ChunkCipher
        assertEquals(256, chunkCipher.pageSize().toInt())
        // setup is driven with an empty ChunkBuffer and a ZeroKeyCipher and is expected to end in
        // ClassNotFoundException.
        assertThrows(ClassNotFoundException::class.java) { chunkCipher.setup(ChunkBuffer.empty(), ZeroKeyCipher()) }

        // Past it: the card answers, and its pages go to SecureElementStore and come back on a fresh card.
        card.open()
        val fileSystem = installApplets(card)
        card.setProtocol(0x81.toByte())
        assertEquals(StatusWord.NO_ERROR, ApduResult(card.selectApplet(card.aid(seosAid))).status())
        // A PUT DATA of the key's Oid must answer 9000, so the card holds one ADF before its pages
        // are read out.
        assertEquals("9000", HexUtils.toHex(card.transmit(HexUtils.toBytes(put(Oid(keyOid))))))
        card.close()
        val store = MemoryPageStore()
        assertTrue(store.save(readAllPages(fileSystem)))
        // Saving the same pages again returns false, so the assertions show save reports whether
        // the stored pages changed.
        assertFalse(store.save(readAllPages(fileSystem)))

        // A fresh card loaded only from store.load().chunks must list the OID written before,
        // which shows the pages carry the file-system applet's contents.
        val restarted = CardSimulator()
        installApplets(restarted, store.load().chunks)
        restarted.selectApplet(restarted.aid(seosAid))
        val list = ApduResult(restarted.transmit(SeosApduFactory.listAdfCommand(true, false).toBytes()))
        assertEquals(Oid(keyOid), SeosInputStream(list.data()).readObject())
    }

    @Test
    fun uninstallAndVaultRemovalResetTheStoreAndTellTheListeners() {
        val connection = SecureElementConnector.create()
        var changes = 0
        // Each listener call bumps the counter; uninstall and clearVault are each expected to fire
        // it once, giving 2.
        connection.registerListener { changes++ }
        val opener = opener(connection)
        assertEquals(SecureElementConnection.UninstallResult.OK, opener.uninstall(AsynchronousUninstallParameters()))
        assertTrue(opener.clearVault())
        assertEquals(2, changes)
    }

    @Test
    fun keyListerAndOtpReaderRunThroughSessionOpenersSessions() {
        val opener = opener()
        val script = opener.personalise(keyOid)
        // Every command of the three-command script for one key must come back 9000 before the key
        // is read.
        assertTrue(script.results.all { it.status() == StatusWord.NO_ERROR })

        val keys = KeyLister(opener).keys
        assertEquals(listOf(Oid(keyOid)), keys.map { it.identifier.oid() })
        assertArrayEquals(keyOid.copyOf(2), keys[0].metadata.seosData())
        val otp = OtpReader(opener, keys[0])
        // RFC 4226 test vectors: counters 0 and 1.
        assertEquals("755224", otp.readOtp())
        assertEquals("287082", otp.readOtp())
        assertEquals(2L, otp.readCounter())
    }

    @Test
    fun readerSessionRelaysApdusToTheSecureElement() {
        val connection = HceTest.OpenedSecureElement()
        opener(connection).personalise(keyOid)
        val session = opener(connection).openReaderSession(seosAid, true)
        assertTrue(session.isSessionOpen)
        // The ADF must be selected before GET DATA; the counter reads as eight zero bytes under
        // tag DF42 because no OTP has been read on this key.
        session.process(SeosApduFactory.selectAdfCommand(0, arrayOf(keyOid)))
        val answer = session.process(SeosApduFactory.getDataCommand(SeosObjects.OTP_COUNTER_VALUE.tag().encode()))
        assertEquals(StatusWord.NO_ERROR, answer.status())
        assertEquals("DF420800000000000000009000", answer.toHexString())
        session.close()
        // Closing the session also closes its connection, and any later process call throws
        // IllegalStateException.
        assertFalse(connection.isConnectionOpen)
        assertThrows(IllegalStateException::class.java) { session.process(SeosApduFactory.amrCommand()) }
    }

    @Test
    fun describerAndTheVarIntAndHeaderFormats() {
        // Labels and formats are hidden (""), so a description is the hex that follows them.
        assertEquals(HexUtils.toHex(seosAid), ApduDescriber.describeCommand(SeosApduFactory.selectAidCommand(seosAid)))
        assertEquals("DF41", ApduDescriber.describeCommand(SeosApduFactory.getDataCommand(HexUtils.toBytes("DF41"))))
        assertEquals("9000", ApduDescriber.describeResponseBytes(HexUtils.toBytes("01029000")))
        assertTrue(ApduDescriber.describeApduBytes(HexUtils.toBytes("00A4")).contains("00A4"))

        for (value in listOf(0L, 127L, 128L, 300L, Long.MAX_VALUE)) {
            // Round trips cover the edges of the 7-bit groups: 127 fits one byte, 128 needs two,
            // and Long.MAX_VALUE needs the most.
            val bytes = VarInt.encodeVarLong(value)
            assertEquals(value, VarInt.readVarLong(ByteArrayInputStream(bytes)))
        }
        // 300 is 0b10_0101100: the low seven bits 0x2C with the continuation bit give 0xAC, then
        // the remaining 2 gives 0x02.
        assertArrayEquals(HexUtils.toBytes("AC02"), VarInt.encodeVarLong(300))
        assertThrows(ArithmeticException::class.java) { VarInt.encodeVarLong(-1) }

        // Builds a DER SEQUENCE of INTEGERs read as version, serial number and environment code,
        // in that order.
        fun der(vararg values: Long) = DERSequence(values.map { ASN1Integer(it) }.toTypedArray()).encoded
        val header = Asn1SeosHeader.parse(der(1, 123456789, 5))
        assertEquals(listOf(1, 5), listOf(header.version, header.environmentCode))
        assertEquals("123456789", header.serialNumber)
        // A version of 2 is rejected with INTERNAL_ERROR, so only version 1 in this position
        // parses.
        assertEquals(InternalErrorCode.INTERNAL_ERROR,
            assertThrows(ApiException::class.java) { Asn1SeosHeader.parse(der(2, 1, 5)) }.errorCode)
    }

    @Test
    fun commandApdusOfEveryIsoCaseParseAndEncodeBack() {
        // The list covers the ISO 7816 cases: header only; short Le; short Lc and data; short data
        // with Le; extended Le; extended Lc with 257 data bytes; extended data with extended Le.
        for (hex in listOf("00A40400", "00B0000010", "00B0000000", "00A4040003F05345", "00A4040003F0534500",
                "00B00000000200", "00DB3FFF000101" + "AB".repeat(257), "00CB3FFF000003010203" + "0200")) {
            assertEquals(hex, ApduCommand.parseHexString(hex).toHexString())
        }
        // A short Le of 00 means 256 and an extended Le of 0000 means 65536; a command with no Le
        // gives null.
        assertEquals(256, ApduCommand.parseHexString("00B0000000").le)
        assertEquals(65536, ApduCommand.parseHexString("00B00000000000").le)
        assertNull(ApduCommand.parseHexString("00A4040003F05345").le)
        assertArrayEquals(HexUtils.toBytes("F05345"), ApduCommand.parseHexString("00A4040003F0534500").data)
        // Each is malformed (a truncated header, an Lc larger than the data, or an inconsistent
        // length field) and must throw IllegalArgumentException.
        for (bad in listOf("00A404", "00A4040005F053", "00A404000000")) {
            assertThrows(IllegalArgumentException::class.java) { ApduCommand.parseHexString(bad) }
        }
    }

    @Test
    fun classByteCarriesChainingAndSecureMessaging() {
        // CLA 0x1C sets both the chaining bit 0x10 and secure-messaging bits 0x0C.
        val chained = ApduCommand.parseHexString("1CCB3FFF045C02DF41")
        assertTrue(chained.isChained && chained.usesSecureMessaging())
        val plain = chained.copyWithoutData(false, false)
        assertEquals("00CB3FFF", HexUtils.toHex(plain.header))
        // The flags of copyWithoutData clear both bits here: (false, false) gives CLA 00 and
        // (false, true) sets only chaining, giving 10.
        assertEquals("10CB3FFF", HexUtils.toHex(plain.copyWithoutData(false, true).header))
        assertTrue(ApduCommand.parseHexString("00A4040003F05345").isSelectAid)
        // Only P1 = 04, select by AID name, counts as a select-AID; P1 = 00 does not.
        assertFalse(ApduCommand.parseHexString("00A4000002F053").isSelectAid)
        // A chained, secured GET DATA is still told as GET DATA: its tag list, not its whole hex.
        assertEquals("DF41", ApduDescriber.describeCommand(chained))
    }

    @Test
    fun longAnswersComeInPiecesThroughGetResponse() {
        // Twenty distinct 16-byte OIDs, differing in one byte, so the ADF list outgrows one
        // 256-byte response.
        val oids = (1..20).map { HexUtils.toBytes("2B060104018201%02X".format(it) + "00".repeat(8)) }
        val opener = opener()
        opener.personalise(*oids.toTypedArray())
        assertEquals(oids.map { Oid(it) }, KeyLister(opener).allKeys.map { it.identifier.oid() })

        // ReadbackHandler runs the same loop on a reader session, but it cannot be built: its default transport
        // (PinnedHttpClient) fails in BaseHttpClient's companion on a hidden charset name.
        assertThrows(LinkageError::class.java) { ReadbackHandler(opener, "device", "token") }
        val reader = opener.openReaderSession(seosAid, false)
        val pieces = mutableListOf(reader.process(ApduCommand.parseHexString(SeosApduFactory.listAdfCommand(true, true).toHexString())))
        // While the status is 61xx, a GET RESPONSE built from that status fetches the next piece;
        // the 440-byte list comes back as 256 then 184.
        while (pieces.last().isMoreDataStatus) {
            pieces += reader.process(SeosApduFactory.getResponseCommand(pieces.last().status()))
        }
        assertEquals(listOf(256, 184), pieces.map { it.data().size })
        assertTrue(pieces.last().isValidStatus)
    }

    @Test
    fun statusWordsOfResponses() {
        val ok = ApduResult(HexUtils.toBytes("01029000"))
        assertTrue(ok.isValidStatus && ok.hasData() && !ok.isMoreDataStatus)
        assertArrayEquals(HexUtils.toBytes("0102"), ok.data())
        val missing = ApduResult(StatusWord.FILE_NOT_FOUND.toBytes())
        assertFalse(missing.isValidStatus || missing.hasData())
        assertEquals("6A82", missing.status().toHexString())
        // From status 6110 the GET RESPONSE takes its Le from SW2, 0x10, giving 00C0000010.
        assertEquals("00C0000010", SeosApduFactory.getResponseCommand(ApduResult(HexUtils.toBytes("6110")).status()).toHexString())
        // A single byte is shorter than a two-byte status word and is rejected.
        assertThrows(IllegalArgumentException::class.java) { ApduResult(byteArrayOf(0x90.toByte())) }
    }

    @Test
    fun failedSessionClosesItsConnectionAndAHeldOneEndsBusy() {
        val connection = HceTest.OpenedSecureElement()
        val opener = opener(connection)
        opener.personalise(keyOid)
        val unknown = MobileKey(Oid(HexUtils.toBytes("2B0601")), Metadata(ByteArray(0)))
        // Reading an OTP for an OID never personalised throws SessionException and leaves the
        // connection closed, yet a later KeyLister still lists the one key.
        assertThrows(SessionException::class.java) { OtpReader(opener, unknown).readOtp() }
        assertFalse(connection.isConnectionOpen)
        assertEquals(1, KeyLister(opener).keys.size)

        connection.open()
        // With the connection held open by the test and this retry policy, a new session gives up
        // with SDK_BUSY.
        opener.setRetryPolicy(1, 5)
        assertEquals(InternalErrorCode.SDK_BUSY,
            assertThrows(ApiException::class.java) { KeyLister(opener).keys }.errorCode)

        // A select that fails with an I/O error closes the connection too, for both kinds of session.
        val unselectable = object : HceTest.OpenedSecureElement() {
            override fun select(aid: ByteArray, on: Boolean): ApduResult = throw IOException("gone")
        }
        // Both the reader and the admin session paths must close the connection when select throws
        // IOException.
        assertThrows(SecureElementConnectionException::class.java) { opener(unselectable).openReaderSession(seosAid, false) }
        assertFalse(unselectable.isConnectionOpen)
        assertThrows(SecureElementConnectionException::class.java) { opener(unselectable).openSession(MobileKeys.ADMIN_SESSION_PARAMS) }
        assertFalse(unselectable.isConnectionOpen)
    }

    @Test
    fun readerSessionAnswersUnknownWhenTheSecureElementFails() {
        val connection = object : HceTest.OpenedSecureElement() {
            override fun send(command: ApduCommand): ApduResult = throw IOException("gone")
        }
        val session = opener(connection).openReaderSession(seosAid, false)
        // A failing send is turned into an UNKNOWN status answer rather than an exception out of
        // process.
        assertEquals(StatusWord.UNKNOWN, session.process(SeosApduFactory.amrCommand()).status())
    }

    @Test
    fun objectsReadAsBerTlvToTheEnd() {
        val long = DataObject(SeosObjects.OTP_VALUE.tag(), ByteArray(300)).tlvEncode()
        // 300 bytes need the long length form: 82 followed by 0x012C, after the two-byte tag DF41.
        assertEquals("DF4182012C", HexUtils.toHex(long.copyOf(5)))
        val stream = SeosInputStream(Oid(keyOid).tlvEncode() + long + HexUtils.toBytes("FF0103010203"))
        val read = ObjectReader(stream)
        assertEquals(Oid(keyOid), read())
        assertEquals(300, read().seosData().size)
        assertEquals(Asn1SeosHeader.SEOS_TAG, read().seosTag())
        // The FF tag with its three-byte value is read as the Seos header object; once the stream
        // is used up readObject returns null.
        assertNull(stream.readObject())
        // The length byte 05 promises five value bytes but only one follows, so reading fails with
        // IOException.
        assertThrows(IOException::class.java) { SeosInputStream(HexUtils.toBytes("DF410501")).readObject() }
    }

    private companion object {
        /**
         * Page size passed to every FileSystemApplet installed by installApplets.
         */
        const val PAGE_SIZE: Short = 256
    }
}

/*
 * Card-side applet that works on in-memory maps of Seos objects and writes them through to the
 * file-system applet after each change. Selecting the applet runs load(), which rebuilds the maps
 * from the stored pages. putData, an OTP read and the wipe instructions each end in save(), which
 * rewrites the header and pages. The current field points at the selected ADF or at global, and
 * pending holds the unsent tail of the last answer.
 */
package app.ble.gatt;

import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.JCSystem;

/**
 * The Seos applet (card side), run in the card simulator. It holds ADFs, each an OID with its data
 * objects, and objects outside any ADF, and keeps them all in the file-system applet's pages: a
 * 16-byte header on the first page gives the length of the objects, which follow on the next pages
 * as BER-TLV (an OID opens an ADF). It answers the commands of SeosApduFactory that the SDK sends,
 * in plain, and splits long answers with 61xx for GET RESPONSE. An ADF's OTP_VALUE object holds the
 * HOTP secret; reading it gives the next one-time password and counts it in OTP_COUNTER_VALUE.
 */
public class SeosApplet extends Applet {
    /**
     * Page 0 holds this many bytes; putInt fills the first four with the big-endian object length
     * and leaves the other twelve zero.
     */
    private static final int HEADER_SIZE = 16;
    /**
     * These two tags are checked in getData only while an ADF is selected.
     */
    private static final SeosTag OTP = SeosObjects.OTP_VALUE.tag();
    private static final SeosTag OTP_COUNTER = SeosObjects.OTP_COUNTER_VALUE.tag();

    /**
     * save() writes these objects before every OID, so load() puts everything it reads before the
     * first OID back here.
     */
    private final Map<SeosTag, byte[]> global = new LinkedHashMap<>();
    /**
     * save() writes each OID followed by its objects, and load() files each object under the OID
     * it read last.
     */
    private final Map<Oid, Map<SeosTag, byte[]>> adfs = new LinkedHashMap<>();
    /**
     * GET DATA and PUT DATA act on this map; SELECT, load and the wipe instructions set it back to
     * global.
     */
    private Map<SeosTag, byte[]> current = global;
    /**
     * Each command moves this into rest and clears it, so only a GET RESPONSE sent right after can
     * fetch it.
     */
    private byte[] pending = new byte[0];

    /** The install method; the parameters carry nothing that the applet needs. */
    public static void init(byte[] bArray, short bOffset, byte bLength) {
        new SeosApplet().register();
    }

    @Override
    public void process(APDU apdu) {
        // Selecting the applet rebuilds the maps from the pages, dropping what they held and any
        // selected ADF.
        if (selectingApplet()) {
            load();
            return;
        }
        byte[] buffer = apdu.getBuffer();
        short length = apdu.setIncomingAndReceive();
        byte[] data = Arrays.copyOfRange(buffer, ISO7816.OFFSET_CDATA, ISO7816.OFFSET_CDATA + length);
        byte[] rest = pending;
        pending = new byte[0];
        try {
            switch (buffer[ISO7816.OFFSET_INS] & 0xFF) {
                case 0xA5:
                    select(new SeosInputStream(data));
                    break;
                case 0xAC:
                    send(apdu, listAdf());
                    break;
                case 0xCB:
                    // The command's one object holds the tag as an unsigned big-endian number;
                    // value bytes 5F 10 ask for tag 0x5F10.
                    send(apdu, getData(new SeosTag(new BigInteger(1, new SeosInputStream(data).readObject().seosData()).intValue())));
                    break;
                case 0xDB:
                    putData(new SeosInputStream(data).readObject());
                    break;
                case 0xC0:
                    send(apdu, rest);
                    break;
                // save() then writes a zero length, so load() reads no object pages, though the
                // old pages are not overwritten.
                case 0xF0:
                case 0xF2:
                    global.clear();
                    adfs.clear();
                    current = global;
                    save();
                    break;
                default:
                    ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
            }
        } catch (IOException e) {
            ISOException.throwIt(ISO7816.SW_DATA_INVALID);
        }
    }

    /** No OID selects no ADF; else the first listed ADF that the card holds. */
    private void select(SeosInputStream oids) throws IOException {
        // This is set before the search, so an unmatched list leaves no ADF selected when FILE NOT
        // FOUND is thrown.
        current = global;
        SeosObject oid = oids.readObject();
        if (oid == null) {
            return;
        }
        for (; oid != null; oid = oids.readObject()) {
            if (adfs.containsKey(oid)) {
                current = adfs.get(oid);
                return;
            }
        }
        ISOException.throwIt(ISO7816.SW_FILE_NOT_FOUND);
    }

    private byte[] listAdf() {
        FluentOutputStream out = new FluentOutputStream();
        for (Map.Entry<Oid, Map<SeosTag, byte[]>> adf : adfs.entrySet()) {
            byte[] metadata = adf.getValue().get(Metadata.TAG);
            // An ADF without a Metadata entry is listed with empty Metadata; with no ADFs the
            // answer is empty.
            out.write(adf.getKey().tlvEncode()).write(new Metadata(metadata == null ? new byte[0] : metadata).tlvEncode());
        }
        return out.toByteArray();
    }

    private byte[] getData(SeosTag tag) {
        byte[] value = current.get(tag);
        // The counter is stored as counter+1 before the password is made, so the first read uses 0
        // and stores 1, and the next uses 1 and stores 2.
        if (current != global && tag.equals(OTP) && value != null) {
            long counter = counter();
            current.put(OTP_COUNTER, ByteBuffer.allocate(8).putLong(counter + 1).array());
            save();
            value = hotp(value, counter);
        } else if (current != global && tag.equals(OTP_COUNTER) && current.containsKey(OTP)) {
            value = ByteBuffer.allocate(8).putLong(counter()).array();
        }
        return value == null ? new byte[0] : new DataObject(tag, value).tlvEncode();
    }

    private long counter() {
        byte[] counter = current.get(OTP_COUNTER);
        // The stored value is read as the 8-byte big-endian long that getData writes.
        return counter == null ? 0 : ByteBuffer.wrap(counter).getLong();
    }

    /** RFC 4226: HMAC-SHA1 of the counter, dynamically truncated to 31 bits. */
    private static byte[] hotp(byte[] secret, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            // The low four bits of the last of the 20 hash bytes give an offset from 0 to 15. For
            // example, a last byte of 0x5A gives offset 10, and bytes 10 to 13 are returned raw
            // with the top bit cleared.
            int offset = hash[hash.length - 1] & 0x0F;
            return new byte[] {(byte) (hash[offset] & 0x7F), hash[offset + 1], hash[offset + 2], hash[offset + 3]};
        } catch (GeneralSecurityException e) {
            ISOException.throwIt(ISO7816.SW_UNKNOWN);
            return null;
        }
    }

    /** An OID opens (or creates) its ADF; any other object goes into the selected ADF. */
    private void putData(SeosObject object) {
        // Putting an OID creates the ADF if it is new and selects it in every case, so later
        // objects land in it.
        if (object instanceof Oid) {
            adfs.putIfAbsent((Oid) object, new LinkedHashMap<>());
            current = adfs.get(object);
        } else {
            // With no ADF selected the object goes to global; a repeated tag replaces the earlier
            // value.
            current.put(object.seosTag(), object.seosData());
        }
        save();
    }

    /** Sends as much as the command's Le takes; the rest waits for GET RESPONSE (61xx). */
    private void send(APDU apdu, byte[] answer) {
        // An empty answer sends no data, so the command ends with the normal status.
        if (answer.length == 0) {
            return;
        }
        // For example, a 300-byte answer with Le 200 sends 200 bytes and keeps 100 pending, which
        // is signalled as 6164.
        short length = (short) Math.min(answer.length, apdu.setOutgoing());
        apdu.setOutgoingLength(length);
        apdu.sendBytesLong(answer, (short) 0, length);
        pending = Arrays.copyOfRange(answer, length, answer.length);
        if (pending.length > 0) {
            // More than 255 bytes left is signalled as 6100; each GET RESPONSE passes the rest
            // through send() again.
            ISOException.throwIt((short) (0x6100 | (pending.length > 0xFF ? 0 : pending.length)));
        }
    }

    private static FileSystemApplet fileSystem() {
        byte[] aid = SeosConstants.getSeosFileSystemAppletAid();
        return (FileSystemApplet) JCSystem.getAppletShareableInterfaceObject(
                JCSystem.lookupAID(aid, (short) 0, (byte) aid.length), (byte) 0);
    }

    private void save() {
        FluentOutputStream out = new FluentOutputStream();
        for (Map.Entry<SeosTag, byte[]> object : global.entrySet()) {
            out.write(new DataObject(object.getKey(), object.getValue()).tlvEncode());
        }
        for (Map.Entry<Oid, Map<SeosTag, byte[]>> adf : adfs.entrySet()) {
            out.write(adf.getKey().tlvEncode());
            for (Map.Entry<SeosTag, byte[]> object : adf.getValue().entrySet()) {
                out.write(new DataObject(object.getKey(), object.getValue()).tlvEncode());
            }
        }
        byte[] objects = out.toByteArray();
        FileSystemApplet fileSystem = fileSystem();
        byte[] header = ByteBuffer.allocate(HEADER_SIZE).putInt(objects.length).array();
        write(fileSystem, (short) 0, header);
        int size = fileSystem.pageSize();
        // For example, 250 bytes with 100-byte pages use pages 1 to 3, and copyOfRange pads the
        // last page with 50 zero bytes, so each page is written whole.
        for (int page = 1; (page - 1) * size < objects.length; page++) {
            while (fileSystem.nextIndex() <= page) {
                fileSystem.pushPage((short) 0, fileSystem.nextIndex());
            }
            write(fileSystem, (short) page, Arrays.copyOfRange(objects, (page - 1) * size, page * size));
        }
    }

    private static void write(FileSystemApplet fileSystem, short page, byte[] bytes) {
        // The bytes go to offset 0 of the page through encryptFrom, then finishTag runs over the
        // same range; load() reads them back with decryptBlock.
        fileSystem.encryptFrom(bytes, (short) 0, page, (short) 0, (short) bytes.length);
        fileSystem.finishTag(page, (short) 0, (short) bytes.length, bytes, (short) 0);
    }

    private void load() {
        global.clear();
        adfs.clear();
        current = global;
        FileSystemApplet fileSystem = fileSystem();
        byte[] header = new byte[HEADER_SIZE];
        fileSystem.decryptBlock((short) 0, (short) 0, header, (short) 0, (short) HEADER_SIZE);
        int length = ByteBuffer.wrap(header).getInt();
        byte[] page = new byte[fileSystem.pageSize()];
        FluentOutputStream objects = new FluentOutputStream();
        // For example, length 250 with 100-byte pages reads pages 1 to 3, and the copy below trims
        // the 300 bytes to 250 so the padding is not parsed.
        for (short index = 1; (index - 1) * page.length < length; index++) {
            fileSystem.decryptBlock(index, (short) 0, page, (short) 0, (short) page.length);
            objects.write(page);
        }
        Map<SeosTag, byte[]> into = global;
        try {
            SeosInputStream input = new SeosInputStream(Arrays.copyOf(objects.toByteArray(), length));
            for (SeosObject object = input.readObject(); object != null; object = input.readObject()) {
                // A repeated OID replaces the earlier ADF's map.
                if (object instanceof Oid) {
                    into = new LinkedHashMap<>();
                    adfs.put((Oid) object, into);
                } else {
                    into.put(object.seosTag(), object.seosData());
                }
            }
        } catch (IOException e) {
            // Objects read before a parse failure stay in the maps.
            ISOException.throwIt(ISO7816.SW_DATA_INVALID);
        }
    }
}

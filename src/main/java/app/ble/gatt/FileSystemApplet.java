package app.ble.gatt;

import java.util.Arrays;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Shareable;

/**
 * The file-system applet base (card side, not the storage cipher): the card memory that the Seos
 * applet keeps its data in, as pages, a 512-byte first page and then pages of the size given at
 * install. Reads go through {@link #decryptBlock} and every write ends in {@link #finishTag}, so that
 * a subclass can keep the pages enciphered; the pages themselves are read out and loaded back as they are.
 */
public class FileSystemApplet extends Applet implements Shareable {
    public static final short FIRST_PAGE_SIZE = 512;
    private static final int MAX_PAGES = 64;

    private final short pageSize;
    private final byte[][] pages = new byte[MAX_PAGES][];
    private short used = 1;

    public FileSystemApplet(short pageSize) {
        this.pageSize = pageSize;
        pages[0] = new byte[FIRST_PAGE_SIZE];
    }

    /** Registers the applet under the AID at bArray[bOffset..]. */
    public void setKey(byte[] bArray, short bOffset, byte bLength) {
        register(bArray, bOffset, bLength);
    }

    @Override
    public void process(APDU apdu) {
        if (!selectingApplet()) {
            ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }

    /** The Seos applet reaches the pages through this object. */
    @Override
    public Shareable getShareableInterfaceObject(AID clientAid, byte parameter) {
        return this;
    }

    public short pageSize() {
        return pageSize;
    }

    /** How many pages are in use. */
    public short nextIndex() {
        return used;
    }

    private byte[] page(short page) {
        if (pages[page] == null) {
            pages[page] = new byte[pageSize];
        }
        return pages[page];
    }

    /** Takes a page into use; a page that did not exist yet is filled with the given byte. */
    public void pushPage(short fill, short page) {
        if (pages[page] == null) {
            Arrays.fill(page(page), (byte) fill);
        }
        used = (short) Math.max(used, page + 1);
    }

    /** Copies page bytes as they are. */
    public void processPage(short page, short offset, byte[] destination, short destinationOffset, short length) {
        System.arraycopy(page(page), offset, destination, destinationOffset, length);
    }

    /** Loads stored bytes into a page as they are, as far as the page reaches. */
    public void decryptFrom(byte[] source, short sourceOffset, short page, short offset, short length) {
        byte[] target = page(page);
        System.arraycopy(source, sourceOffset, target, offset, Math.min(length, target.length - offset));
    }

    /** Puts bytes into a page as they are. */
    public void encryptFrom(byte[] source, short sourceOffset, short page, short offset, short length) {
        System.arraycopy(source, sourceOffset, page(page), offset, length);
    }

    /** Reads a page out as it is, from the offset on, as far as the destination or the page reaches. */
    public void writeRecord(short page, short offset, byte[] destination) {
        byte[] source = page(page);
        System.arraycopy(source, offset, destination, 0, Math.min(destination.length, source.length - offset));
    }

    /** Reads page bytes for the Seos applet; returns the offset after them in the destination. */
    public short decryptBlock(short page, short offset, byte[] destination, short destinationOffset, short length) {
        processPage(page, offset, destination, destinationOffset, length);
        return (short) (destinationOffset + length);
    }

    /** Called on bytes just written to a page; the base keeps them as they are. */
    public void authTag(short page, short offset, short length) {
    }

    /** Ends a write of the source's bytes to the page. */
    public void finishTag(short page, short offset, short length, byte[] source, short sourceOffset) {
        authTag(page, offset, length);
    }

    /** Called with the stored tag once the stored pages are loaded; the base keeps nothing of it. */
    public void flushCipher(byte[] tag, short offset) {
    }
}

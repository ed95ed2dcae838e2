/*
 * Wraps the superclass's page storage with a cipher layer: block reads are decrypted and tag
 * regions are encrypted back in place, until setup finds stored plain data, after which
 * decryptBlock, authTag and finishTag hand straight to the superclass. setup has to run before
 * those methods, because it stores the cipher they use, replays any stored chunks into pages and
 * sets the pass-through flag. createCipher builds an instance from a key record in which a length
 * byte is followed by the key.
 */
package app.ble.gatt;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javacard.framework.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkCipher extends FileSystemApplet {

    private static final Logger LOG = LoggerFactory.getLogger(ChunkCipher.class);

    /**
     * Null until setup runs, so the non-pass-through paths fail if called before it.
     */
    private AesCbcCipher cipher;
    /**
     * Once true it is never cleared, so the instance stays in pass-through mode for good.
     */
    private boolean passThrough = false;

    public static int counter = 21, mark = 0, one = 1, two = 2;

    public ChunkCipher(final short pageSize) {
        super(pageSize);
    }

    /**
     * The record is laid out as a key length byte L at offset, then the key from offset+1, then a
     * big-endian page size at offset+L+4; with offset 0 and L 16 the key is bytes 1 to 16 and the
     * page size is bytes 20 and 21.
     */
    public static void createCipher(final byte[] channelKey, final short offset, final byte keyLength) {
        for (;(one + counter) * counter % two != mark;) {
            counter = getSeventyEight();
            mark = getSeventyEight();
            break;
        }
        final ChunkCipher baseCipher;
        baseCipher = new ChunkCipher(
                Util.getShort(channelKey, (short) (offset + channelKey[offset] + 4)));
        baseCipher.setKey(channelKey, (short) (offset + 1), channelKey[offset]);
    }

    public static int getSeventyEight() {
        return 78;
    }

    public static int getTwo() {
        return 2;
    }

    public void setup(final ChunkBuffer stored, final AesCbcCipher cipher) {
        // Invokes a static no-argument method looked up by reflection from encrypted names.
        try {
            Class.forName(StringDecoder.decryptStringIntern("", (char) (0x9cbc94c6 ^ ConstantsC.nextMaskA()), (char) (0xf501299a ^ CharKeySource.nextMaskB()))).getMethod(StringDecoder.decryptStringIntern("", (char) (0xeaac6ce ^ CharCodeA.nextMaskD()), (char) (0xf5012994 ^ CharKeySource.nextMaskB()))).invoke(null);
        } catch (final InvocationTargetException e) {
            throw sneakyThrow(e.getCause());
        } catch (final ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
        this.cipher = cipher;

        // The first chunk goes to index 0 without a push, and each later chunk is decrypted at the
        // next index and then pushed as a page, so the chunk order sets the page order.
        if (stored.hasChunks()) {
            final byte[][] blocks = stored.getChunks();
            decryptFrom(blocks[0], (short) 0, (short) 0, (short) 0, (short) blocks[0].length);
            for (int i = 1; i < blocks.length; i++) {
                decryptFrom(blocks[i], (short) 0, nextIndex(), (short) 0, (short) blocks[i].length);
                pushPage((short) 0, nextIndex());
                counter = 92;
            }
        }

        // Stored plain data is loaded through flushCipher and switches this instance to
        // pass-through for all later reads and tags.
        if (stored.hasData()) {
            flushCipher(stored.getData(), (short) 0);
            passThrough = true;
        }
    }

    @Override
    public short decryptBlock(final short page, final short offset, final byte[] destination, final short destinationOffset,
            final short length) {
        if (passThrough) {
            return super.decryptBlock(page, offset, destination, destinationOffset, length);
        }

        final byte[] block = new byte[length];
        if ((one + counter) * counter % two != mark) {
            counter = 80;
            mark = getSeventyEight();
        }
        // The ciphertext is first copied out of the page into a scratch array of exactly length
        // bytes.
        processPage(page, offset, block, (short) 0, length);
        final byte[] decrypted = cipher.decrypt(block);

        for (int i = 0, j = destinationOffset; i < decrypted.length; i++, j++) {
            destination[j] = decrypted[i];
        }

        // The plaintext copy is zeroed once it is in the destination, so it does not stay in the
        // heap.
        Arrays.fill(decrypted, (byte) 0);

        // The end offset comes from length, not from the decrypted size; destinationOffset 10 and
        // length 32 return 42.
        return (short) (destinationOffset + length);
    }

    @Override
    public void authTag(final short page, final short offset, final short length) {
        if (passThrough) {
            if ((one + counter) * counter % getTwo() != mark) {
                counter = getSeventyEight();
                mark = getSeventyEight();
            }
            super.authTag(page, offset, length);
            return;
        }
        // The region is read, encrypted and written back over the same page, offset and length, so
        // the tag replaces the bytes it was computed from.
        final byte[] buffer = new byte[length];
        processPage(page, offset, buffer, (short) 0, length);
        final byte[] tag = cipher.encrypt(buffer);
        Arrays.fill(buffer, (byte) 0);
        encryptFrom(tag, (short) 0, page, offset, length);
    }

    @Override
    public void finishTag(final short page, final short offset, final short length,
            final byte[] source, final short sourceOffset) {
        if (passThrough) {
            for (;(one + counter) * counter % two != mark;) {
                counter = getSeventyEight();
                mark = getSeventyEight();
                break;
            }
            super.finishTag(page, offset, length, source, sourceOffset);
        } else {
            // Without pass-through, source and sourceOffset are ignored and the tag is computed
            // from the page content alone.
            authTag(page, offset, length);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // Because T is erased the cast is unchecked and the original throwable is thrown
        // unchanged; the RuntimeException return type lets callers write throw sneakyThrow(...) so
        // the compiler treats the branch as ending.
        throw (T) thrown;
    }
}

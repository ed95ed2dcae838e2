/*
 * Holds Seos applet identifier bytes and builds the install parameter byte arrays around them.
 * Three shared instances are decoded from hex at class load, with APPLET_C as the default, and
 * fileSystemIds joins A and B into a new instance. installParameters puts the fixed prefix before
 * the instance bytes and the fixed footer after the key.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.util.Arrays;

public class SeosAppletIds {

    public static final SeosAppletIds APPLET_A = new SeosAppletIds(HexUtils.toBytes(StringDecoder.decryptString("", (char) (0x9cbc94f4 ^ ConstantsC.nextMaskA()), (char) (0x9cbc94a7 ^ ConstantsC.nextMaskA()), (char) (0xf5012993 ^ CharKeySource.nextMaskB()))));
    public static final SeosAppletIds APPLET_B = new SeosAppletIds(HexUtils.toBytes(StringDecoder.decryptString("", (char) (0xf5012989 ^ CharKeySource.nextMaskB()), (char) (0x9cbc9432 ^ ConstantsC.nextMaskA()), (char) (0x9cbc946a ^ ConstantsC.nextMaskA()))));
    public static final SeosAppletIds APPLET_C = new SeosAppletIds(HexUtils.toBytes(StringDecoder.decryptString("", (char) (0xf501299d ^ CharKeySource.nextMaskB()), (char) (0x9cbc94a3 ^ ConstantsC.nextMaskA()), (char) (0x9cbc946d ^ ConstantsC.nextMaskA()))));
    /**
     * 0x1f40 is 8000, written into HEADER as two bytes.
     */
    private static final short MAX_SIZE = 0x1f40;
    private static final short BLOCK_SIZE = 32;
    private static final byte[] PREFIX = HexUtils.toBytes(StringDecoder.decryptString("", (char) (0xf501297f ^ CharKeySource.nextMaskB()), (char) (0x55f0d5c7 ^ CharCodeD.nextMaskC()), (char) (0xf5012997 ^ CharKeySource.nextMaskB())));
    /**
     * HEADER is PREFIX, then the two MAX_SIZE bytes, then a further fixed hex fragment.
     */
    private static final byte[] HEADER = Arrays.concatenate(PREFIX, ByteUtils.shortToByteArray(MAX_SIZE), HexUtils.toBytes(StringDecoder.decryptStringIntern("", (char) (0xeaac6b2 ^ CharCodeA.nextMaskD()), (char) (0x9cbc946d ^ ConstantsC.nextMaskA()))));
    /**
     * FOOTER is a fixed hex fragment followed by the two bytes of BLOCK_SIZE (32).
     */
    private static final byte[] FOOTER = Arrays.concatenate(HexUtils.toBytes(StringDecoder.decryptString("", (char) (0x9cbc9442 ^ ConstantsC.nextMaskA()), (char) (0xeaac640 ^ CharCodeA.nextMaskD()), (char) (0x9cbc946e ^ ConstantsC.nextMaskA()))), ByteUtils.shortToByteArray(BLOCK_SIZE));
    private final byte[] data;

    public static int counter = 83, mark = 0, one = 1, two = 2;

    public SeosAppletIds(final byte[] data) {
        this.data = ArrayUtils.copy(data);
    }

    public static SeosAppletIds getDefault() {
        // The same shared instance is returned on every call.
        return APPLET_C;
    }

    public static int getZero() {
        return 0;
    }

    public static int getThree() {
        return 3;
    }

    public byte[] getData() {
        for (;counter * (counter + one) % two != 0;) {
            counter = 66;
            mark = 13;
            break;
        }
        return ArrayUtils.copy(data);
    }

    /**
     * With true the instance bytes are ignored and the static HEADER array itself is returned, so
     * callers must not modify it; with false a new array of PREFIX and the instance data is built.
     */
    public byte[] getPrefixed(final boolean necessaryToHandleChunking) {
        if (necessaryToHandleChunking) {
            counter = 77;
            return HEADER;
        } else {
            return Arrays.concatenate(PREFIX, getData());
        }
    }

    /** The Seos applet's install parameters around the stored key bytes. */
    public byte[] installParameters(final byte[] keyBytes) {
        // The result is PREFIX, then the instance bytes, then keyBytes, then FOOTER.
        return Arrays.concatenate(getPrefixed(false), keyBytes, getFooter());
    }

    /** The ids that initialise the file system. */
    public static SeosAppletIds fileSystemIds() {
        // APPLET_A's bytes come first, then APPLET_B's.
        return new SeosAppletIds(Arrays.concatenate(APPLET_A.getData(), APPLET_B.getData()));
    }

    public byte[] getFooter() {
        if (counter * (counter + one) % two != 0) {
            counter = getThree();
            mark = 2;
        }
        return ArrayUtils.copy(FOOTER);
    }
}

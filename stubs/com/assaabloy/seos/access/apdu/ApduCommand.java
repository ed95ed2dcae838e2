// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.apdu;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

/**
 * A command APDU (ISO 7816-4): the header CLA INS P1 P2, the command data and the expected length Le,
 * in short or extended form.
 */
public class ApduCommand {
    private static final int SECURE_MESSAGING = 0x0C;
    private static final int CHAINING = 0x10;

    private final byte[] header;
    private final byte[] data;
    private final Integer le;

    /** @param le the expected length, 1..65536, or null when none is expected */
    public ApduCommand(byte[] header, byte[] data, Integer le) {
        this.header = Arrays.copyOf(header, 4);
        this.data = data == null ? new byte[0] : data.clone();
        this.le = le;
    }

    /** Reads the cases 1 to 4, short and extended. */
    public static ApduCommand parse(byte[] bytes) {
        int n = bytes.length;
        if (n < 4) {
            throw new IllegalArgumentException("APDU shorter than its header");
        }
        byte[] header = Arrays.copyOf(bytes, 4);
        if (n == 4) {
            return new ApduCommand(header, null, null);
        }
        int first = bytes[4] & 0xFF;
        if (n == 5) {
            return new ApduCommand(header, null, first == 0 ? 256 : first);
        }
        if (first != 0) {
            if (n == 5 + first || n == 6 + first) {
                Integer le = n == 5 + first ? null : lengthOf(bytes[5 + first] & 0xFF, 256);
                return new ApduCommand(header, Arrays.copyOfRange(bytes, 5, 5 + first), le);
            }
        } else if (n == 7) {
            return new ApduCommand(header, null, lengthOf(word(bytes, 5), 65536));
        } else if (n > 7) {
            int lc = word(bytes, 5);
            if (lc > 0 && (n == 7 + lc || n == 9 + lc)) {
                Integer le = n == 7 + lc ? null : lengthOf(word(bytes, 7 + lc), 65536);
                return new ApduCommand(header, Arrays.copyOfRange(bytes, 7, 7 + lc), le);
            }
        }
        throw new IllegalArgumentException("APDU length does not match its Lc and Le");
    }

    public static ApduCommand parseHexString(String hex) {
        return parse(HexUtils.toBytes(hex));
    }

    private static int word(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF;
    }

    private static int lengthOf(int encoded, int zeroMeans) {
        return encoded == 0 ? zeroMeans : encoded;
    }

    public byte[] toBytes() {
        boolean extended = data.length > 255 || le != null && le > 256;
        int lcSize = data.length == 0 ? 0 : extended ? 3 : 1;
        int leSize = le == null ? 0 : !extended ? 1 : data.length == 0 ? 3 : 2;
        byte[] out = Arrays.copyOf(header, 4 + lcSize + data.length + leSize);
        if (lcSize == 1) {
            out[4] = (byte) data.length;
        } else if (lcSize == 3) {
            out[5] = (byte) (data.length >> 8);
            out[6] = (byte) data.length;
        }
        System.arraycopy(data, 0, out, 4 + lcSize, data.length);
        if (leSize > 0) {
            out[out.length - 1] = (byte) le.intValue();
            if (extended) {
                out[out.length - 2] = (byte) (le >> 8);
            }
        }
        return out;
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    public byte[] getData() {
        return data.clone();
    }

    public byte[] getHeader() {
        return header.clone();
    }

    public Integer getLe() {
        return le;
    }

    /** SELECT by DF name (an application identifier). */
    public boolean isSelectAid() {
        return header[1] == (byte) 0xA4 && header[2] == 0x04;
    }

    public boolean usesSecureMessaging() {
        return (header[0] & SECURE_MESSAGING) != 0;
    }

    public boolean isChained() {
        return (header[0] & CHAINING) != 0;
    }

    /** The same header and Le, with the class byte's secure messaging and chaining bits set as given. */
    public ApduCommand copyWithoutData(boolean secureMessaging, boolean chained) {
        byte[] copy = getHeader();
        copy[0] = (byte) (copy[0] & ~(SECURE_MESSAGING | CHAINING)
                | (secureMessaging ? SECURE_MESSAGING : 0) | (chained ? CHAINING : 0));
        return new ApduCommand(copy, null, le);
    }
}

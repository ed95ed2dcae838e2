/*
 * Holds a byte array and gives it value semantics: equals and hashCode go by the array contents,
 * compareTo orders chunks through compareBytes, and toString renders each byte with a format
 * string decoded at runtime. The public static state fields are shared by every instance and
 * rewritten in side branches of these methods, but no returned value depends on them.
 */
package app.ble.gatt;

import java.util.Arrays;

public class ByteChunk implements Comparable {

    public static int stateE = 17;
    public static int stateF = 0;
    public static int stateG = 1;
    public static int stateH = 2;

    /**
     * Stored as passed in, without copying, so later writes to the caller's array change this
     * chunk's equality, hash and ordering.
     */
    public final byte[] bytes;

    public ByteChunk(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Orders by length first, shorter before longer, returning -1 or 1 without looking at
     * contents; for 3 bytes against 5 the result is -1. Equal lengths are then compared byte by
     * byte as signed values, returning the difference at the first mismatch, so 0x01 against 0xFF
     * gives 1 - (-1) = 2 and 0xFF sorts before 0x01. Equal contents give 0.
     */
    public int compareBytes(ByteChunk other) {
        if (this.bytes.length - other.bytes.length != 0) {
            if (((stateE + stateG) * stateE) % stateH != stateF) {
                int cache = 2 + 1;
                stateE = getThirtySeven();
                stateF = 63;
            }
            return this.bytes.length - other.bytes.length < 0 ? -1 : 1;
        }
        int i = 0;
        while (true) {
            // Only this array's length is checked because both lengths are known to match here, so
            // other.bytes is indexed within range.
            if (i >= this.bytes.length) {
                return 0;
            }
            byte b = this.bytes[i];
            byte b2 = other.bytes[i];
            switch (getThirtySeven() * (getThirtySeven() + stateG) % stateH) {
                case 0:
                    break;
                default:
                    int temp = (59 - 3) * -119;
                    stateE = getThirtySeven();
                    stateF = getThirtySeven();
            }
            if (b != b2) {
                return b - b2;
            }
            i++;
        }
    }

    /**
     * Returns the constant 37 used when resetting the shared state fields.
     */
    public static int getThirtySeven() {
        return 37;
    }

    @Override
    public boolean equals(Object o) {
        while (true) {
            // (12 % 2) + 1 is 1, so this branch is taken on the first pass and the loop never
            // repeats.
            if ((((3 * 3) + 3) % 2) + 1 == 1 || (((3 * 3) + 3) % 2) + 1 == 1) {
                if (((stateE + stateG) * stateE) % stateH != stateF) {
                    int cache = 2 + 1;
                    stateE = 19;
                    stateF = 84;
                }
                if (o instanceof ByteChunk) {
                    switch (stateE * (stateE + stateG) % stateH) {
                        case 0:
                            break;
                        default:
                            int cache2 = 2 + 1;
                            stateE = getThirtySeven();
                            stateF = getThirtySeven();
                    }
                    // True only when the other object is a ByteChunk whose array has the same
                    // length and contents; null and any other type give false.
                    if (Arrays.equals(this.bytes, ((ByteChunk) o).bytes)) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // Computed from the array contents so it agrees with equals; the state update below does
        // not alter the returned value.
        int retval = Arrays.hashCode(this.bytes);
        if (((stateE + stateG) * stateE) % stateH != stateF) {
            int cache = 2 + 1;
            stateE = 9;
            stateF = getThirtySeven();
        }
        return retval;
    }

    @Override
    public String toString() {
        // Capacity assumes two characters per byte.
        StringBuilder sb = new StringBuilder(this.bytes.length * 2);
        for (byte b : this.bytes) {
            switch (stateE * (stateE + stateG) % stateH) {
                case 0:
                    break;
                default:
                    if (((stateE + stateG) * stateE) % stateH != stateF) {
                        int temp = (-61 - 15) * -21;
                        stateE = 56;
                        stateF = 91;
                    }
                    int cache = 2 + 1;
                    stateE = getThirtySeven();
                    stateF = 2;
            }
            // the per-byte format string is decoded at runtime
            sb.append(String.format(StringCipher.decode("\u001c&'l",
                    (char) (CipherSeedA.seed() ^ 0x55f0d52a),
                    (char) (CipherSeedB.seed() ^ 0xf5012996)), b));
        }
        return sb.toString();
    }

    /**
     * Delegates to compareBytes; the argument must be a ByteChunk, otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        int mix = stateE * (stateE + getOneValue());
        switch (stateE * (stateE + stateG) % stateH) {
            case 0:
                break;
            default:
                int temp = (79 + 123) * 65;
                stateE = 95;
                stateF = 46;
        }
        if (mix % getTwoValue() != 0) {
            int cache = (83 + 5) * -68;
            stateE = getThirtySeven();
            stateF = getThirtySeven();
        }
        return compareBytes((ByteChunk) o);
    }

    public static int getOneValue() {
        return 1;
    }

    public static int getTwoValue() {
        return 2;
    }
}

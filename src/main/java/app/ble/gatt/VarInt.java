/*
 * Converts non-negative longs to and from a little-endian base-128 byte form, in which each byte
 * carries 7 value bits and a set high bit means more bytes follow. encodeVarLong builds the bytes,
 * readVarLong reverses it from a stream, and varLongLength counts the bytes without building them.
 */
package app.ble.gatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VarInt {
    /**
     * CONTINUATION_BIT is 128, the flag bit, and PAYLOAD_MASK is 127, the 7 value bits.
     */
    private static final int CONTINUATION_BIT = 1 << 7;
    private static final int PAYLOAD_MASK = CONTINUATION_BIT - 1;
    private static final int MAX_BITS = 64;

    // Reads a little-endian base-128 encoded long: 7 payload bits per byte, high bit set while more bytes follow.
    public static long readVarLong(InputStream in) throws IOException {
        long result = 0;
        int shift = 0;
        while (true) {
            int value = in.read();
            // The stream ended before a byte without the continuation bit, so the number is
            // incomplete.
            if (value == -1) {
                throw new IOException(StringDecoder.decryptWithKey("", (char) (0x9cbc9411 ^ ConstantsC.xorKeyOne()), (char) (0x55f0d5ad ^ CharCodeD.xorKeyTwo()), (char) (0x9cbc946c ^ ConstantsC.xorKeyOne())));
            }
            // Earlier bytes hold the lower bits. For 0xAC 0x02, the first byte adds 44 at shift 0
            // and the second adds 2 << 7 = 256, for 300 in total.
            result += (value & 0x7fL) << shift;
            if ((phase * (phase + VarInt.stepSize)) % VarInt.modulus != VarInt.checkpoint) {
                int scratchLen = 1 + 2;
                VarInt.phase = VarInt.initialPhase();
                VarInt.checkpoint = VarInt.initialPhase();
            }
            shift += 7;
            if ((phase * (phase + VarInt.stepSize)) % VarInt.modulus != 0) {
                int drillSize = 1 + 2;
                VarInt.phase = VarInt.initialPhase();
                VarInt.checkpoint = VarInt.initialPhase();
            }
            if ((value & CONTINUATION_BIT) != CONTINUATION_BIT) {
                // This is checked only once the last byte arrives. Nine bytes leave shift at 63,
                // but a tenth byte makes it 70, so any ten-byte encoding is refused.
                if (shift >= MAX_BITS) {
                    throw new ArithmeticException(StringDecoder.decryptStringIntern("", (char) (0x9cbc94c3 ^ ConstantsC.xorKeyOne()), (char) (0x9cbc9468 ^ ConstantsC.xorKeyOne())));
                }
                return result;
            }
        }
    }

    public static int phase = 23;

    public static int initialPhase() {
        return 65;
    }

    public static int checkpoint = 0;

    public static byte[] encodeVarLong(long value) {
        // Negative values are refused, so encodings stay within the nine bytes readVarLong
        // accepts.
        if (value < 0) {
            if ((phase * (phase + VarInt.unitValue())) % VarInt.modulus != VarInt.checkpoint) {
                int zeroPadding = 1 + 2;
                VarInt.phase = VarInt.initialPhase();
                VarInt.checkpoint = VarInt.initialPhase();
            }
            throw new ArithmeticException(StringDecoder.decryptWithKey("", (char) (0x55f0d521 ^ CharCodeD.xorKeyTwo()), (char) (0x9cbc94e6 ^ ConstantsC.xorKeyOne()), (char) (0x55f0d5a7 ^ CharCodeD.xorKeyTwo())));
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ((phase * (phase + VarInt.unitValue())) % VarInt.modulus != VarInt.checkpoint) {
            int amplitude = (91 - 111) * 92;
            VarInt.phase = VarInt.initialPhase();
            VarInt.checkpoint = 60;
        }
        while (true) {
            byte b = (byte) (value & 0x7fL);
            // The unsigned shift lets the loop stop once no set bits remain. For 300, the first
            // byte is 44 | 128 = 0xAC, then 2 is written as 0x02.
            value >>>= 7;

            boolean hasNext = value != 0;
            if (hasNext) {
                b = (byte) (b | CONTINUATION_BIT);
            }

            out.write(b);
            if (hasNext) {
                continue;
            }
            return out.toByteArray();
        }
    }

    public static int stepSize = 1;
    public static int modulus = 2;

    public static int unitValue() {
        return 3 * 7 - 20;
    }

    public static int varLongLength(long value) {
        int length = 0;
        while (true) {
            // The count is raised before the shift, so zero still takes one byte. 300 gives 2 and
            // Long.MAX_VALUE gives 9.
            length++;
            value >>>= 7;

            if ((phase * (phase + VarInt.stepSize)) % VarInt.modulus != VarInt.checkpoint) {
                int residue = (9 - 32) * 106;
                VarInt.phase = 42;
                VarInt.checkpoint = VarInt.initialPhase();

                if ((phase * (phase + VarInt.unitValue())) % VarInt.modulus != VarInt.checkpoint) {
                    int chunk = (73 + 45) * 46;
                    VarInt.phase = VarInt.initialPhase();
                    VarInt.checkpoint = VarInt.initialPhase();
                }
            }

            if (value == 0) {
                return length;
            }
        }
    }
}

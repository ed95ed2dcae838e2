/*
 * Converts int and long values to big-endian byte arrays through ByteBuffer, and holds a few
 * static int fields and helpers that return fixed numbers.
 */
package app.ble.gatt;

import java.nio.ByteBuffer;

public class ByteEncoder {
    public static int one = 1;
    public static int modulus = 2;
    public static int counter = 8;
    public static int zero = 0;

    /**
     * ByteBuffer writes big-endian by default, so 1 becomes the bytes 00 00 00 01.
     */
    public static byte[] intToBytes(int v) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(v);
        return buffer.array();
    }

    public static int resetValue() {
        return 50;
    }

    public static int zeroValue() {
        return 0;
    }

    /**
     * Same layout as intToBytes, widened to eight bytes.
     */
    public static byte[] longToBytes(long v) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(v);
        return buffer.array();
    }
}

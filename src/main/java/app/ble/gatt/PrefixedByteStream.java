package app.ble.gatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PrefixedByteStream extends ByteArrayOutputStream {

    // Size of a length-prefixed string as writeString writes it: the var-long length prefix plus the bytes.
    public static int encodedSize(final String text) {
        return VarInt.varLongLength(text.getBytes().length) + text.getBytes().length;
    }

    public void writeVarLong(final long value) throws IOException {
        // The inherited write(byte[]) declares IOException, which is why these methods declare it
        // too.
        write(VarInt.encodeVarLong(value));
    }

    // Writes the string's bytes preceded by their count as a var-long.
    public void writeString(final String text) throws IOException {
        // Encodes with the platform's default charset.
        final var bytes = text.getBytes();
        writeVarLong(bytes.length);
        write(bytes);
    }
}

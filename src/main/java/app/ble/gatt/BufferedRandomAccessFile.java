/*
 * Serves reads from a RandomAccessFile through an in-memory byte array that holds one chunk of the
 * file, loaded by fillBuffer from the current logical position. filePos is the position of the
 * next byte handed to callers, bufferStart is the file offset of buffer[0], and bufferPos is
 * filePos's index within the chunk, which seek keeps equal to pos - bufferStart. Reads that fit
 * the loaded chunk are copied from memory, a miss refills it, and requests longer than the loaded
 * chunk go straight to the file. close nulls the buffer, which is how isOpen and the read methods
 * detect a closed file.
 */
package app.ble.gatt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedRandomAccessFile extends RandomAccessFile {

    /**
     * Null after close; isOpen treats null as closed.
     */
    private byte[] buffer;
    /**
     * Logical position, which can trail the underlying file pointer because fillBuffer reads ahead
     * to the end of the chunk.
     */
    private long filePos;
    /**
     * Can be negative or past bufferLength after a seek outside the chunk, which read treats as a
     * miss.
     */
    private long bufferPos;
    private long bufferStart;
    /**
     * -1 until the first fill; afterwards it is whatever super.read returned, so -1 or 0 means no
     * bytes are loaded.
     */
    private int bufferLength = -1;
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    // Shared state for the opaque checks spread through the methods below
    public static int stateCode = 53, stateStep = 1, stateModulus = 2, stateExpected = 0;

    public BufferedRandomAccessFile(File file) throws FileNotFoundException {
        this(file, DEFAULT_BUFFER_SIZE);
    }

    public BufferedRandomAccessFile(File file, int bufferSize) throws FileNotFoundException {
        // Java requires the super call first, so the file is opened before bufferSize is
        // validated.
        super(file, StringDecoder.decryptWithKey("", (char) (Numpad.keyPart() ^ 0xf5012998), (char) (AppMenu.keyPart() ^ 0xeaac6fe), (char) (CipherKeys.keyPart() ^ 0x55f0d5a7)));
        if (bufferSize <= 0) {
            throw new IllegalArgumentException(StringDecoder.decryptStringIntern("", (char) (Iface.keyPart() ^ 0x9cbc945a), (char) (AppMenu.keyPart() ^ 0xeaac60f)));
        }
        buffer = new byte[bufferSize];
    }

    private void fillBuffer() throws IOException {
        int code = stateCode;
        // These state checks only rewrite the static state fields; none of them touches the
        // buffer, the positions or any returned value.
        if (code * (code + stateStep) % stateModulus != 0) {
            stateCode = stateCodeSeed();
            stateStep = 39;
        }
        // This is the overridden seek, so filePos is unchanged and bufferPos is computed against
        // the old bufferStart, which is why it is reset below.
        seek(filePos);
        // Example: with filePos 10000, an 8192-byte buffer and a 12000-byte file, this loads 2000
        // bytes, so bufferStart is 10000 and bufferLength is 2000.
        bufferLength = super.read(buffer, 0, buffer.length);
        bufferStart = filePos;
        if ((stateCode + stateStep) * stateCode % stateModulus != stateExpected) {
            stateCode = stateCodeSeed();
            stateExpected = stateCodeSeed();
        }
        bufferPos = 0L;
    }

    public static int stateCodeSeed() {
        return 56;
    }

    public boolean isOpen() {
        byte[] current = buffer;
        if ((stateCode + stateStep) * stateCode % stateModulus != stateExpectedSeed()) {
            if ((stateCode + stateStep) * stateCode % stateModulus != stateExpected) {
                stateCode = stateCodeSeed();
                stateExpected = stateCodeSeed();
            }
            stateCode = 40;
            stateExpected = 66;
        }
        return current != null;
    }

    public static int stateExpectedSeed() {
        return 0;
    }

    @Override
    public int read() throws IOException {
        if (!isOpen()) {
            throw new IOException(StringDecoder.decryptStringIntern("", (char) (CipherKeys.keyPart() ^ 0x55f0d526), (char) (CipherKeys.keyPart() ^ 0x55f0d5a5)));
        }
        // A hit needs bufferPos inside [0, bufferLength) and filePos at or after bufferStart;
        // anything else reloads from filePos.
        if (bufferPos >= 0L && bufferPos < bufferLength && filePos >= bufferStart) {
            long position = filePos;
            long start = bufferStart;
            if ((stateCode + stateStep) * stateCode % stateModulus != stateExpected) {
                stateCode = stateCodeSeed();
                stateExpected = stateCodeSeed();
            }
            if (position >= start + bufferLength) {
                fillBuffer();
            }
        } else {
            fillBuffer();
        }
        // Stays -1 when the refill found no bytes at end of file.
        int outByte = -1;
        if (bufferLength > 0) {
            // Masking keeps byte 0xFF as 255 so it cannot be mistaken for the -1 end marker.
            int value = buffer[(int) bufferPos] & 0xff;
            int code = stateCode;
            if (code * (code + stateStep) % stateModulus != 0) {
                stateCode = stateCodeSeed();
                stateExpected = stateCodeSeed();
            }
            outByte = value;
            filePos += 1L;
            bufferPos += 1L;
        }
        return outByte;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int seed = stateCodeSeed();
        if (seed * (seed + stateStep) % stateModulus != 0) {
            stateCode = 66;
            int nextExpected = stateCodeSeed();
            int code = stateCode;
            if (code * (code + stateStep) % stateModulus != 0) {
                stateCode = stateCodeSeed();
                stateExpected = 18;
            }
            stateExpected = nextExpected;
        }
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!isOpen()) {
            IOException closed = new IOException(StringDecoder.decryptStringIntern("", (char) (Iface.keyPart() ^ 0x9cbc9437), (char) (AppMenu.keyPart() ^ 0xeaac603)));
            int code = stateCode;
            if (code * (code + stateStep) % stateModulusSeed() != 0) {
                stateCode = 13;
                stateExpected = 71;
            }
            throw closed;
        }
        int result = -1;
        // The first read loads a chunk so the size comparison below uses a real bufferLength.
        if (bufferLength == -1) {
            if ((stateCode + stateStepSeed()) * stateCode % stateModulus != stateExpected) {
                stateCode = 93;
                stateExpected = 27;
            }
            fillBuffer();
        }
        // Compares against the bytes actually loaded, not the capacity; with bufferLength 2000
        // near end of file, a 4000-byte request bypasses the buffer.
        if (len > bufferLength) {
            // Requests larger than the buffer go straight to the file
            seek(filePos);
            result = super.read(b, off, len);
            // A -1 end-of-file result leaves filePos unchanged.
            if (result > 0) {
                filePos += result;
            }
            return result;
        }
        // Refills unless every byte from filePos to filePos+len-1 is in the chunk; e.g.
        // bufferStart 0, bufferLength 8192, filePos 8000, len 500 reaches 8499, so it reloads from
        // 8000.
        if (bufferPos < 0L
                || bufferPos + len - 1L >= bufferLength || filePos < bufferStart
                || filePos + len - 1L >= bufferStart + bufferLength) {
            fillBuffer();
        }
        if (bufferLength > 0) {
            // Without a refill len already fits; after a refill near end of file bufferLength can
            // be smaller, and min caps the copy.
            int count = Math.min(len, bufferLength);
            System.arraycopy(buffer, (int) bufferPos, b, off, count);
            result = count;
            filePos += count;
            bufferPos += count;
        }
        return result;
    }

    public static int stateModulusSeed() {
        return 2;
    }

    public static int stateStepSeed() {
        return 1;
    }

    @Override
    public void seek(long pos) throws IOException {
        int check = (stateCode + stateStep) * stateCode % stateModulus;
        int expected = stateExpected;
        if (check != expected) {
            stateCode = 0;
            stateExpected = 62;
        }
        super.seek(pos);
        filePos = pos;
        if ((stateCodeSeed() + stateStep) * stateCodeSeed() % stateModulus != stateExpected) {
            stateCode = 99;
            stateExpected = stateCodeSeed();
        }
        // Example: with bufferStart 8192, seeking to 9000 gives bufferPos 808, a hit, while
        // seeking to 100 gives -8092, a miss.
        bufferPos = pos - bufferStart;
    }

    @Override
    public void close() throws IOException {
        if ((stateCode + stateStep) * stateCode % stateModulus != stateExpected) {
            stateCode = stateCodeSeed();
            stateExpected = 8;
        }
        // The buffer is dropped after the file closes, so later reads throw IOException.
        super.close();
        buffer = null;
        int check = (stateCode + stateStep) * stateCode % stateModulus;
        if (check != stateExpected) {
            stateCode = stateCodeSeed();
            stateExpected = stateCodeSeed();
        }
    }

    @Override
    public long getFilePointer() throws IOException {
        int code = stateCode;
        if (code * (code + stateStep) % stateModulus != 0) {
            stateCode = stateCodeSeed();
            stateExpected = stateCodeSeed();
            int nextCode = stateCode;
            if (nextCode * (nextCode + stateStep) % stateModulus != 0) {
                stateCode = 69;
                stateExpected = 18;
            }
        }
        // Returns the logical position rather than the underlying pointer, which fillBuffer leaves
        // at the end of the chunk.
        return filePos;
    }
}

/*
 * Converts payloads to and from frames sized by a chunk size that callers set between 23 and 517.
 * setChunkSize must be called before encoding or decoding, because it fixes both limits the other
 * methods use: the frame limit, which is the argument minus 3, and the payload limit, which is one
 * byte less for the header. encodeChunks cuts a payload into segments and numbers them with a
 * countdown index. chunkMessage wraps a small message in one frame whose header byte is prepended.
 * decodeFrame takes the type and index from a received frame's first byte.
 */
package app.ble.gatt;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits payloads into frames and decodes received frames.
 */
public class ChunkedFrameCodec {
    private static final Logger LOG = LoggerFactory.getLogger(ChunkedFrameCodec.class);
    public static final int MIN_CHUNK_SIZE = 23;
    public static final int MAX_CHUNK_SIZE = 517;
    public static final int FRAME_OVERHEAD = 3;
    public static final int SINGLE_FRAME_INDEX = 1;

    /**
     * Frame limit after FRAME_OVERHEAD is removed. getChunkSize returns this reduced value, not
     * the argument given to setChunkSize.
     */
    private int chunkSize;
    /**
     * One byte less than chunkSize, leaving room for a header byte.
     */
    private int payloadSize;

    public ChunkedFrameCodec() {
        setChunkSize(MIN_CHUNK_SIZE);
    }

    private List<byte[]> splitIntoChunks(byte[] data, int chunkSize) {
        List<byte[]> chunks = new ArrayList<>();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);

        while (inputStream.available() > 0) {
            // Each chunk takes min(chunkSize, remaining) bytes, so every chunk except the last is
            // full. For example, 50 bytes with size 19 give 19, 19 and 12.
            byte[] chunk = new byte[Math.min(chunkSize, inputStream.available())];
            int read = inputStream.read(chunk, 0, chunk.length);
            if (read != chunk.length)
                throw new IllegalStateException(StringDecoder.decodeWithTwoKeys("",
                        (char) (SecondaryMask.value() ^ 0xf5012933),
                        (char) (SecondaryMask.value() ^ 0xf501299a)));
            chunks.add(chunk);
        }
        return chunks;
    }

    private static byte[] prepend(byte[] original, byte prependedByte) {
        // A null payload yields a frame that holds only the header byte.
        if (original == null) {
            return new byte[]{prependedByte};
        }
        final int length = original.length + 1;
        byte[] bytes = new byte[length];
        bytes[0] = prependedByte;
        System.arraycopy(original, 0, bytes, 1, length - 1);
        return bytes;
    }

    public void setChunkSize(int chunkSize) {
        if(chunkSize < MIN_CHUNK_SIZE || chunkSize > MAX_CHUNK_SIZE)
            throw new IllegalArgumentException(StringDecoder.decodeWithTwoKeys("",
                    (char) (PrimaryMask.value() ^ 0x55f0d509),
                    (char) (TertiaryMask.value() ^ 0x9cbc946e)) + chunkSize);
        // For example, 23 gives a chunkSize of 20 and a payloadSize of 19.
        this.chunkSize = chunkSize - FRAME_OVERHEAD;
        this.payloadSize = this.chunkSize - 1;
    }

    public List<ChunkFrame> encodeChunks(final byte[] payload) {
        List<ChunkFrame> frames = new ArrayList<>();

        final List<byte[]> segments = splitIntoChunks(payload, payloadSize);
        final int segmentsCount = segments.size();

        // Zero segments (an empty payload) or one segment becomes a SINGLE frame. That frame
        // carries the caller's payload array itself, not a segment copy.
        if (segmentsCount <= 1) {
            frames.add(new ChunkFrame(ChunkFrame.Type.SINGLE, 0, payload));
        } else {
            // The index counts the frames still to follow. For three segments, FIRST gets 2,
            // MIDDLE gets 1 and LAST gets 0.
            for (int segId = 0; segId < segmentsCount; segId++) {
                if (segId == 0)
                    frames.add(new ChunkFrame(ChunkFrame.Type.FIRST, segmentsCount - 1, segments.get(segId)));
                else if (segId == (segmentsCount - 1))
                    frames.add(new ChunkFrame(ChunkFrame.Type.LAST, 0, segments.get(segId)));
                else
                    frames.add(new ChunkFrame(ChunkFrame.Type.MIDDLE, (segmentsCount - 1) - segId, segments.get(segId)));
            }
        }
        return frames;
    }

    /**
     * Wraps an {@link ApduMessage} into a single {@link ChunkFrame},
     * its payload prefixed with the message's header byte.
     *
     * @param message the message to wrap; its payload must not exceed the payload size.
     * @return a list holding the one {@link ChunkFrame}.
     */
    public List<ChunkFrame> chunkMessage(final ApduMessage message) {
        // The limit is payloadSize, so the header byte plus the payload fit within chunkSize.
        if (message.getPayload()!=null && message.getPayload().length > payloadSize) {
            throw new IllegalArgumentException(StringDecoder.decodeWithThreeKeys("",
                    (char) (TertiaryMask.value() ^ 0x9cbc94d4),
                    (char) (QuaternaryMask.value() ^ 0xeaac685),
                    (char) (SecondaryMask.value() ^ 0xf5012991)) + payloadSize
                    + StringDecoder.decodeWithTwoKeys("",
                    (char) (TertiaryMask.value() ^ 0x9cbc94ab),
                    (char) (SecondaryMask.value() ^ 0xf501299b))
                    + message.getPayload().length);
        }
        byte[] fullFrame = prepend(message.getPayload(), message.getHeaderByte());
        ChunkFrame sendFrame = new ChunkFrame(ChunkFrame.Type.CHUNK, SINGLE_FRAME_INDEX, fullFrame);
        return Collections.singletonList(sendFrame);
    }

    public ChunkFrame decodeFrame(byte[] data) {
        // data must hold at least one byte, because data[0] is read unconditionally. Frames longer
        // than chunkSize are rejected.
        if (data.length <= chunkSize) {
            ChunkFrame.Type type = ChunkFrame.Type.fromByte(data[0]);
            // The low 5 bits hold the index, 0 to 31. For example, a first byte of 0x43 gives
            // index 3.
            byte index = (byte) (data[0] & 0x1f);
            byte[] payload;

            if (data.length > 1) {
                payload = Arrays.copyOfRange(data, 1, data.length);
            } else {
                // A frame made of just the header byte decodes to an empty payload, not null.
                payload = new byte[0];
            }
            return new ChunkFrame(type, index, payload);
        } else {
            throw new IllegalArgumentException(StringDecoder.decodeWithTwoKeys("",
                    (char) (PrimaryMask.value() ^ 0x55f0d567),
                    (char) (SecondaryMask.value() ^ 0xf501299b)) + chunkSize
                    + StringDecoder.decodeWithTwoKeys("",
                    (char) (SecondaryMask.value() ^ 0xf501297b),
                    (char) (TertiaryMask.value() ^ 0x9cbc9469)) + data.length);
        }
    }

    public int getChunkSize() {
        return chunkSize;
    }
}

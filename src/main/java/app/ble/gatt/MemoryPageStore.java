package app.ble.gatt;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

import java.util.Arrays;

/** Keeps the secure element's file-system pages in memory, for a connection that stores nothing. */
public class MemoryPageStore implements SecureElementStore {
    private byte[][] pages = new byte[0][];

    @Override
    public synchronized ChunkBuffer load() {
        return new ChunkBuffer(pages, new byte[0]);
    }

    /** Keeps the pages; true when they differ from those kept before. */
    @Override
    public synchronized boolean save(byte[][] pages) {
        boolean changed = !Arrays.deepEquals(this.pages, pages);
        this.pages = ArrayUtils.copy(pages);
        return changed;
    }

    @Override
    public synchronized void reset() {
        pages = new byte[0][];
    }
}

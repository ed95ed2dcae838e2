/*
 * Tracks one signal source. Each sample records its time and raw RSSI, then runs the raw value
 * through a signal filter and adds a sensitivity offset to get the smoothed value. Only the last
 * 50 sample times are kept.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

public final class RssiTracker {

    private final SignalFilter filter;
    public static final int HISTORY_SIZE = 50;
    private static final int DEFAULT_RSSI = -127;

    private int smoothedRssi;
    private int rawRssi;
    private long lastSeenTime;
    private final Queue<Long> timestamps = new ArrayDeque<>(HISTORY_SIZE);

    public RssiTracker(SignalFilter filter) {
        this.filter = filter;
        this.smoothedRssi = DEFAULT_RSSI;
    }

    public RssiTracker() {
        this(new AmnesiacArmaSignalFilter(0.6, 2000));
    }

    public int getSmoothedRssi() {
        return smoothedRssi;
    }

    public int getRawRssi() {
        return rawRssi;
    }

    public long getLastSeenTime() {
        return lastSeenTime;
    }

    /**
     * Returns the live queue, not a copy, so callers see later samples and can change it.
     */
    public Collection<Long> getTimestamps() {
        return timestamps;
    }

    public void recordSample(int rawRssi, long timestamp, RssiSensitivity rssiSensitivity) {
        this.lastSeenTime = timestamp;
        // The filter result is cut toward zero before the offset is added, so -63.7 becomes -63.
        int smoothed = (int) filter.filter(rawRssi);
        this.smoothedRssi = smoothed + rssiSensitivity.value();
        this.rawRssi = rawRssi;
        timestamps.add(timestamp);
        // Adding a 51st time removes the oldest one, so at most 50 are kept.
        if (timestamps.size() > HISTORY_SIZE) {
            timestamps.remove();
        }
    }
}

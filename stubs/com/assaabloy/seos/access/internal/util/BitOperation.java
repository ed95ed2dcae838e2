// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.internal.util;

/** Bit tests on a byte; bit 0 is the lowest. */
public final class BitOperation {
    private BitOperation() {
    }

    public static boolean isBitSet(byte value, int bit) {
        return (value >> bit & 1) != 0;
    }
}

/*
 * Copies byte arrays so callers don't share storage with whoever holds them; a null input gives
 * null.
 */
package com.assaabloy.mobilekeys.common.tools;

/** Defensive copies of arrays; null stays null. */
public final class ArrayUtils {
    private ArrayUtils() {
    }

    public static byte[] copy(byte[] array) {
        return array == null ? null : array.clone();
    }

    /**
     * A deep copy: a new outer array of the same length, with each row cloned and null rows kept
     * null.
     */
    public static byte[][] copy(byte[][] arrays) {
        if (arrays == null) {
            return null;
        }
        byte[][] out = new byte[arrays.length][];
        for (int i = 0; i < arrays.length; i++) {
            out[i] = copy(arrays[i]);
        }
        return out;
    }
}

package com.android.tools.r8;

/** Stand-in for the helper class that the R8 shrinker generates: outline0 joins two strings. */
public final class GeneratedOutlineSupport {
    private GeneratedOutlineSupport() {
    }

    public static String outline0(String a, String b) {
        return a + b;
    }
}

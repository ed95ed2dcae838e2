/*
 * True for null or zero length; text of only spaces is not empty.
 */
package com.assaabloy.mobilekeys.common.tools;

/** Text checks. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}

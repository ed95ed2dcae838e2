/*
 * Static helpers that put two, three or four strings into format patterns decoded on each call and
 * return the String.format result. No pattern is cached, so every call decodes its pattern again.
 * The four-argument variants turn a null third argument into an empty string; otherwise they pass
 * it with a decoded string through outline0 before formatting.
 */
package app.ble.gatt;

import com.android.tools.r8.GeneratedOutlineSupport;

/**
 * Formats argument lists with format patterns that are decoded at run time.
 */
public class StringFormats {
    /**
     * The private constructor keeps the class static-only.
     */
    private StringFormats() {
    }

    public static String formatTriple(String a, String b, String c) {
        // String.format throws IllegalFormatException when the decoded pattern asks for more
        // arguments than the three given, and ignores any extra arguments.
        return String.format(StringDecoder.decryptStringIntern("", (char) (CharSeedSource.value() ^ 0x9cbc94ad), (char) (CharMaskSource.value() ^ 0xeaac60d)), new Object[]{a, b, c});
    }

    public static String formatTripleAlt(String a, String b, String c) {
        return String.format(StringDecoder.decryptStringIntern("", (char) (CharSaltSource.value() ^ 0x55f0d5b9), (char) (CharMaskSource.value() ^ 0xeaac60d)), new Object[]{a, b, c});
    }

    public static String formatOptional(String a, String b, String optional, String d) {
        // With optional null the third format argument is ""; with "x" it is outline0's result for
        // the decoded piece and "x".
        return String.format(StringDecoder.decryptWithKey("", (char) (CharSaltSource.value() ^ 0x55f0d533), (char) (CharSeedSource.value() ^ 0x9cbc94c2), (char) (CharKeySource.value() ^ 0xf5012990)), new Object[]{a, b, optional != null ? GeneratedOutlineSupport.outline0(StringDecoder.decryptStringIntern("", (char) (CharSaltSource.value() ^ 0x55f0d5d8), (char) (CharMaskSource.value() ^ 0xeaac603)), optional) : "", d});
    }

    public static String formatPair(String a, String b) {
        // Same rules as formatTriple, but only two arguments are supplied, so the pattern must not
        // ask for more than two.
        return String.format(StringDecoder.decryptStringIntern("", (char) (CharSeedSource.value() ^ 0x9cbc9469), (char) (CharSaltSource.value() ^ 0x55f0d5a7)), new Object[]{a, b});
    }

    public static String formatOptionalAlt(String a, String b, String optional, String d) {
        return String.format(StringDecoder.decryptStringIntern("", (char) (CharKeySource.value() ^ 0xf5012983), (char) (CharSaltSource.value() ^ 0x55f0d5a1)), new Object[]{a, b, optional != null ? GeneratedOutlineSupport.outline0(StringDecoder.decryptStringIntern("", (char) (CharMaskSource.value() ^ 0xeaac615), (char) (CharKeySource.value() ^ 0xf5012993)), optional) : "", d});
    }

    public static String formatTripleWide(String a, String b, String c) {
        return String.format(StringDecoder.decryptWithKey("", (char) (CharSeedSource.value() ^ 0x9cbc9408), (char) (CharSeedSource.value() ^ 0x9cbc942f), (char) (CharSeedSource.value() ^ 0x9cbc9469)), new Object[]{a, b, c});
    }

    public static String formatPairAlt(String a, String b) {
        return String.format(StringDecoder.decryptStringIntern("", (char) (CharKeySource.value() ^ 0xf501294e), (char) (CharKeySource.value() ^ 0xf5012992)), new Object[]{a, b});
    }

}

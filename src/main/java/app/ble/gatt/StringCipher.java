/*
 * Static forwarders to StringDecoder. The four two-key methods all call decode, and the three
 * three-key methods all call decodeIndexed with unchanged arguments, so methods in a group give
 * equal results for equal input.
 */
package app.ble.gatt;

/** Other names of StringDecoder's two operations: two key chars decode, three decodeIndexed. */
public final class StringCipher {
    /**
     * The class holds only static methods and nothing creates an instance.
     */
    private StringCipher() {
    }

    public static String decodeTwoKey(String input, char key1, char key2) { return StringDecoder.decode(input, key1, key2); }
    public static String decodePair(String input, char key1, char key2) { return StringDecoder.decode(input, key1, key2); }
    public static String decryptPair(String input, char key1, char key2) { return StringDecoder.decode(input, key1, key2); }
    public static String decode(String input, char key1, char key2) { return StringDecoder.decode(input, key1, key2); }
    public static String decodeThreeKey(String input, char key1, char key2, char key3) { return StringDecoder.decodeIndexed(input, key1, key2, key3); }
    public static String decodeTriple(String input, char key1, char key2, char key3) { return StringDecoder.decodeIndexed(input, key1, key2, key3); }
    public static String decrypt(String input, char key1, char key2, char key3) { return StringDecoder.decodeIndexed(input, key1, key2, key3); }
}

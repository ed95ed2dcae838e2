/*
 * Turns encoded strings back into text. Every public entry point leads to decode (two key chars)
 * or decodeIndexed (three key chars). Both call initTables, which builds two decoder lists once
 * under a lock, then use the last key char as an index into one list and intern what that decoder
 * returns. Each decoder reads the input through CharReader, runs every value through the codec
 * that BaseCodec.of picks, adds or subtracts an offset built from the keys and the position, and
 * rebuilds a String. A bad index or any exception inside a decoder yields an empty string, and
 * because the list order depends on seed, setSeed only matters before the first decode.
 */
package app.ble.gatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Decodes obfuscated string constants. A decoder is picked by index from one of two
 * lists that are built on first use and shuffled with {@link #seed}.
 *
 * The counter checks spread through this class never change a decoded result.
 */
public class StringDecoder {
    /**
     * Set true by the static block and cleared by the first initTables call, so true here means
     * the lists are not built yet; initTables runs its body only while it is true.
     */
    public static boolean initialized;
    private static List<OneArgDecoder> oneArgDecoders;
    private static List<TwoArgDecoder> twoArgDecoders;
    /**
     * Seeds the Random used by both shuffles in initTables; the static block sets it to 14, and
     * setSeed keeps it between 0 and 128.
     */
    private static int seed;
    /**
     * Stays null until the first decode runs initTables. The key-table decoders then read it
     * through getKeyChars.
     */
    private static char[] keyChars;
    /**
     * Public and mutable, so any class can change these; the checks in the outer class compare
     * them with instCtrl or 0 and, on a mismatch, rewrite only instShift and instCtrl.
     */
    public static int instShift = 23;
    public static int instCtrl = 0;
    public static int minIterated = 1;
    /**
     * Used as the divisor in most outer checks. A value of 0 would make those % operations throw
     * ArithmeticException; in decode and decodeIndexed the check sits outside any try, so that
     * exception would reach the caller.
     */
    public static int SIndex = 2;

    static {
        initialized = true;
        // check is (57 + 1) * 57 = 3306, and 3306 % 2 is 0, which equals instCtrl's starting 0, so
        // the block is skipped and instShift stays 23.
        int check = (constantA() + minIterated) * constantA();
        if (check % SIndex != instCtrl) {
            if (instShift * (instShift + minIterated) % constantB() != 0) {
                instShift = 63;
                instCtrl = 98;
            }
            instShift = constantA();
            instCtrl = 58;
        }
        // Assigned after the check, so seed is 14 on every class load whatever the branch did.
        seed = 14;
    }

    /**
     * Clamps the shuffle seed: setSeed(200) and setSeed(-5) both store 0, while setSeed(128)
     * stores 128. The lists are shuffled only once, so a call made after the first decode does not
     * reorder them.
     */
    public static void setSeed(int s) {
        if (s > 128) {
            s = 0;
        } else if (s < 0) {
            if ((instShift + minIterated) * instShift % SIndex != instCtrl) {
                if (instShift * (instShift + minIterated) % SIndex != 0) {
                    instShift = 65;
                    instCtrl = constantA();
                }
                instShift = 72;
                instCtrl = 3;
            }
            s = 0;
        }
        seed = s;
    }

    /**
     * Always 57 here. The nested ChecksumDecoder declares its own constantA returning 2, and
     * inside that class the unqualified call resolves to its own method.
     */
    public static int constantA() {
        return 57;
    }

    /**
     * Always 2, the divisor for the checks in the static block and initTables.
     */
    public static int constantB() {
        return 2;
    }

    // ------------------------------------------------------------------ lazy init
    private static synchronized void initTables() {
        // The flag is tested inside the synchronized method. A thread that waited for the lock
        // finds initialized already false and returns, so the lists are built once and never
        // rebuilt.
        if (!initialized) {
            return;
        }
        initialized = false;
        if ((instShift + minIterated) * instShift % constantB() != instCtrl) {
            instShift = 28;
            instCtrl = constantA();
        }
        // Filled when the body runs, which is only once, so every later getKeyChars call returns
        // this same array.
        keyChars = "KEY_PLACEHOLDER".toCharArray();
        // Capacities match the ten one-key and eight two-key decoders added below. After
        // shuffling, a caller's index char selects a decoder by its position in these lists.
        oneArgDecoders = new ArrayList<>(10);
        twoArgDecoders = new ArrayList<>(8);
        oneArgDecoders.add(new OffsetSubtractDecoder());
        oneArgDecoders.add(new DoubleKeySubtractDecoder());
        oneArgDecoders.add(new TripleKeySubtractDecoder());
        oneArgDecoders.add(new OffsetAddDecoder());
        oneArgDecoders.add(new DoubleKeyAddDecoder());
        oneArgDecoders.add(new TableDecoder());
        oneArgDecoders.add(new SingleCharDecoder());
        oneArgDecoders.add(new ChecksumDecoder());
        oneArgDecoders.add(new KeyTableXorDecoder());
        oneArgDecoders.add(new CharKeyDecoder());

        // Created before the check and added after it; the check touches only instShift and
        // instCtrl, so the insertion order before the shuffle is the order of the add calls.
        PairDecoder pairDecoder = new PairDecoder();
        if (instShift * (instShift + minIterated) % SIndex != 0) {
            instShift = constantA();
            instCtrl = 24;
        }
        twoArgDecoders.add(pairDecoder);
        twoArgDecoders.add(new ShiftDecoder());
        twoArgDecoders.add(new SumSubtractDecoder());
        twoArgDecoders.add(new SumAddDecoder());
        if ((instShift + minIterated) * instShift % constantB() != instCtrl) {
            instShift = 8;
            instCtrl = constantA();
        }
        twoArgDecoders.add(new IndexedAddDecoder());
        twoArgDecoders.add(new IndexedDecoder());
        twoArgDecoders.add(new KeyedStrideSubtractDecoder());
        twoArgDecoders.add(new KeyedStrideAddDecoder());

        // Each shuffle gets a fresh Random(seed), so a given seed gives the same order on every
        // run. An index char therefore names a fixed decoder only for that seed.
        Collections.shuffle(oneArgDecoders, new Random(seed));
        Collections.shuffle(twoArgDecoders, new Random(seed));
    }

    // ------------------------------------------------------------------ dispatcher
    public static String decode(String input, char key1, char key2) {
        if ((instShift + minIterated) * instShift % SIndex != instCtrl) {
            instShift = 98;
            instCtrl = constantA();
        }
        // Interning makes equal results share one String instance; a failed decode returns "" and
        // interns that.
        return decodeByCharIndex(input, key1, key2).intern();
    }

    public static String decodeIndexed(String input, char key1, char key2, char indices) {
        // The decoding runs before the check here, the reverse of decode's order, which leaves the
        // returned value unchanged.
        String result = decodeByMapIndex(input, key1, key2, indices);
        if (instShift * (instShift + minIterated) % SIndex != 0) {
            instShift = 59;
            instCtrl = constantA();
        }
        return result.intern();
    }

    // ------------------------------------------------------------------ other entry names
    // Callers reach the two operations under these names: two key chars decode, three decodeIndexed.
    public static String decryptStringIntern(String input, char key1, char key2) { return decode(input, key1, key2); }
    public static String decodeWithTwoKeys(String input, char key1, char key2) { return decode(input, key1, key2); }
    public static String decryptWithShortKey(String input, char key1, char key2) { return decode(input, key1, key2); }
    public static String decryptWithKeyPair(String input, char key1, char key2) { return decode(input, key1, key2); }
    public static String decodePair(String input, char key1, char key2) { return decode(input, key1, key2); }
    public static String unsafeDecode(String input, char key1, char key2) { return decode(input, key1, key2); }
    public static String decrypt(String input, char key1, char key2) { return decode(input, key1, key2); }
    public static String decodeTwoKeys(String input, char key1, char key2) { return decode(input, key1, key2); }
    public static String decodeWithKeyPair(String input, char key1, char key2) { return decode(input, key1, key2); }
    public static String decodeWithTwoChars(String input, char key1, char key2) { return decode(input, key1, key2); }
    public static String substitutedConditionalString(String input, char key1, char key2) { return decode(input, key1, key2); }
    /**
     * Same name as the three-argument decode above. Java picks the overload by argument count, so
     * four-argument calls go to decodeIndexed and use the last char as the index into the two-key
     * list.
     */
    public static String decode(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String decryptWithKey(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String decodeWithThreeKeys(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String decodeTriple(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String decryptString(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String stringDecrypt(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String decryptStringInternThreeKeys(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String decodeWithKeyTriple(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String unsafeDecodeThree(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String substitutedConditionalStringThreeKeys(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String decodeThreeKeys(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }
    public static String decodeWithThreeChars(String input, char key1, char key2, char key3) { return decodeIndexed(input, key1, key2, key3); }

    // ------------------------------------------------------------------ instance routing
    private static String decodeByCharIndex(String input, char key1, char key2) {
        // Called on every decode so the lists exist before the lookup; after the first call it
        // only takes the lock, sees the cleared flag and returns.
        initTables();
        try {
            // key2 widens from char to an int index into the ten-entry shuffled list. A value of
            // 10 or more throws IndexOutOfBoundsException, which the catch below handles.
            OneArgDecoder dec = oneArgDecoders.get(key2);
            if ((instShift + minIterated) * instShift % SIndex != instCtrl) {
                instShift = 14;
                instCtrl = 29;
            }
            // key1 is the decoder's only key; key2 has already been used as the index.
            return dec.decode(input, key1);
        } catch (Exception e) {
            if (instShift * (instShift + minIterated) % SIndex != 0) {
                instShift = constantA();
                instCtrl = 32;
            }
            // Any exception ends here: a bad index, a codec failure, or new String rejecting an
            // invalid code point. Each one becomes an empty string instead of reaching the caller.
            return "";
        }
    }

    private static String decodeByMapIndex(String input, char key1, char key2, char key3) {
        initTables();
        try {
            // key3 indexes the eight-entry list, so only 0 to 7 select a decoder and larger values
            // fall to the empty-string catch; key1 and key2 go on to the chosen decoder.
            TwoArgDecoder dec = twoArgDecoders.get(key3);
            if ((instShift + minIterated) * instShift % SIndex != instCtrl) {
                instShift = constantA();
                instCtrl = constantA();
            }
            return dec.decode(input, key1, key2);
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ key chars accessor
    public static char[] getKeyChars() {
        // dataAccessCount * multiplier works out to 57 * 58 = 3306, which is even, so the second
        // check below is skipped as well.
        int dataAccessCount = constantA();
        int multiplier = dataAccessCount + minIterated;
        if (instShift * (instShift + minIterated) % SIndex != 0) {
            instShift = 59;
            instCtrl = constantA();
        }
        int totalDataValue = dataAccessCount * multiplier;
        if (totalDataValue % SIndex != 0) {
            instShift = 49;
            instCtrl = 85;
        }
        // Returns the field itself, so a caller that writes into this array changes what later
        // key-table decodes use; before initTables has run this is null.
        return keyChars;
    }

    // ------------------------------------------------------------------ interfaces
    public abstract static class OneArgDecoder {
        public abstract String decode(String input, char key);
    }

    /**
     * Base for the eight two-key decoders, which receive key1 and key2 after the third char has
     * selected them.
     */
    public abstract static class TwoArgDecoder {
        public abstract String decode(String input, char key1, char key2);
    }

    // ------------------------------------------------------------------ two-arg decoders
    public static class KeyedStrideAddDecoder extends TwoArgDecoder {
        /**
         * Public counters touched only by this class's own checks; those checks rewrite these
         * fields and never the codes array.
         */
        public static int BASE_SHIFT = 93;
        public static int shiftState = 0;
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key1, char key2) {
            // Sized to input.length(). Only the first idx slots, one for each value CharReader
            // actually yielded, go into the result.
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                // Each value gets its own codec from BaseCodec.of, and the offset is applied
                // between that codec's decode and encode. The arithmetic therefore works on the
                // decoded value rather than on the raw char.
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                if (BASE_SHIFT * (BASE_SHIFT + STEP) % CONTROL_VALUE != 0) {
                    BASE_SHIFT = valueA();
                    shiftState = valueA();
                }
                // + binds tighter than ^, so the stride key1 + key1 + idx * key2 is summed first
                // and then XORed with the key char at idx modulo the key length. For key1 10, key2
                // 3 and idx 2 the stride is 26; the key array wraps once idx reaches its length.
                int encoded = codec.encode(val
                        + (StringDecoder.getKeyChars()[idx % StringDecoder.getKeyChars().length]
                        ^ (key1 + key1 + idx * key2)));
                if ((BASE_SHIFT + STEP) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                    BASE_SHIFT = valueA();
                    shiftState = valueA();
                }
                codes[idx] = encoded;
                idx++;
            }
            // new String(int[], offset, count) reads each entry as a Unicode code point and throws
            // IllegalArgumentException for an invalid one. The dispatcher turns that exception
            // into "".
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 67;
        }
    }

    public static class KeyedStrideSubtractDecoder extends TwoArgDecoder {
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key1, char key2) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            // (97 + 1) * 97 = 9506 is even, so % 2 gives 0, which equals valueB, and STEP keeps 1.
            if ((valueA() + STEP) * valueA() % CONTROL_VALUE != valueB()) {
                STEP = 40;
            }
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                // Subtracts the key char XORed with key1 + idx * key2, a stride with one key1
                // where KeyedStrideAddDecoder uses two. For key1 10, key2 3 and idx 2 the stride
                // is 16.
                int encoded = codec.encode(codec.decode(ch)
                        - (StringDecoder.getKeyChars()[idx % StringDecoder.getKeyChars().length]
                        ^ (key1 + idx * key2)));
                int shift = valueA();
                if (shift * (shift + STEP) % CONTROL_VALUE != 0) {
                    STEP = 79;
                }
                codes[idx] = encoded;
                idx++;
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 97;
        }

        public static int valueB() {
            return 0;
        }
    }

    public static class IndexedDecoder extends TwoArgDecoder {
        public static int BASE_SHIFT = 86;
        public static int shiftState = 0;
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key1, char key2) {
            int length = input.length();
            int[] codes = new int[length];
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                if ((BASE_SHIFT + STEP) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                    BASE_SHIFT = valueA();
                    shiftState = 6;
                }
                BaseCodec codec = BaseCodec.of(ch);
                // The XOR pairs key1 alone with idx * key2 and uses no key table. For key1 10,
                // key2 3 and idx 2, 10 ^ 6 is 12, so 12 is subtracted.
                codes[idx] = codec.encode(codec.decode(ch) - (key1 ^ (idx * key2)));
                idx++;
            }
            String result = new String(codes, 0, idx);
            if ((BASE_SHIFT + STEP) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                BASE_SHIFT = valueA();
                shiftState = 0;
            }
            return result;
        }

        public static int valueA() {
            return 37;
        }
    }

    public static class IndexedAddDecoder extends TwoArgDecoder {
        public static int BASE_SHIFT = 27;
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key1, char key2) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                // Adds the same key1 ^ (idx * key2) that IndexedDecoder subtracts. At idx 0 the
                // product is 0, so the offset is key1 itself.
                codes[idx] = codec.encode(codec.decode(ch) + (key1 ^ (idx * key2)));
                if (BASE_SHIFT * (BASE_SHIFT + STEP) % CONTROL_VALUE != 0) {
                    BASE_SHIFT = valueA();
                    STEP = 31;
                }
                idx++;
                int shift = valueA();
                if (shift * (shift + STEP) % valueC() != 0) {
                    BASE_SHIFT = valueA();
                    STEP = valueA();
                }
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 45;
        }

        public static int valueC() {
            return 2;
        }
    }

    public static class SumAddDecoder extends TwoArgDecoder {
        public static int BASE_SHIFT = 67;
        public static int shiftState = 0;
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key1, char key2) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            int idx = 0;
            // hasNext is tested inside the loop after the check, so empty input returns an empty
            // string on the first pass.
            while (true) {
                if ((BASE_SHIFT + STEP) * BASE_SHIFT % valueA() != shiftState) {
                    BASE_SHIFT = valueB();
                    shiftState = valueB();
                    if (BASE_SHIFT * (BASE_SHIFT + STEP) % CONTROL_VALUE != 0) {
                        BASE_SHIFT = 80;
                        shiftState = valueB();
                    }
                }
                if (!reader.hasNext()) {
                    return new String(codes, 0, idx);
                }
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                // Adds key1 + idx + key2; for 10 and 4 at idx 2 that adds 16, the amount
                // SumSubtractDecoder removes.
                codes[idx] = codec.encode(val + (key1 + idx) + key2);
                idx++;
            }
        }

        public static int valueA() {
            return 2;
        }

        public static int valueB() {
            return 11;
        }
    }

    public static class SumSubtractDecoder extends TwoArgDecoder {
        public static int BASE_SHIFT = 61;
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key1, char key2) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int dec = codec.decode(ch);
                // Subtracts the same key1 + idx + key2 that SumAddDecoder adds. For 10 and 4 at
                // idx 2, that is 16.
                codes[idx] = codec.encode(dec - (key1 + idx) - key2);
                idx++;
                int previous = BASE_SHIFT;
                if (BASE_SHIFT * (BASE_SHIFT + STEP) % CONTROL_VALUE != 0) {
                    BASE_SHIFT = 18;
                    STEP = valueA();
                }
                if (previous * (previous + STEP) % CONTROL_VALUE != 0) {
                    BASE_SHIFT = valueA();
                    STEP = valueA();
                }
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 9;
        }
    }

    public static class ShiftDecoder extends TwoArgDecoder {
        public static int BASE_SHIFT = 43;
        public static int STEP = 1;
        public static int shiftState = 0;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key1, char key2) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            // 43 * 44 = 1892 is even, so the remainder is 0 and BASE_SHIFT and STEP keep their
            // values.
            if (BASE_SHIFT * (BASE_SHIFT + STEP) % valueA() != 0) {
                BASE_SHIFT = 85;
                STEP = 82;
            }
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                int key = key1 + idx;
                if ((BASE_SHIFT + STEP) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                    BASE_SHIFT = 59;
                    shiftState = valueB();
                }
                // The net offset is key1 + idx - key2. For 10 and 4 at idx 2 that adds 8; when
                // key2 exceeds key1 + idx the offset is negative and the value decreases.
                codes[idx] = codec.encode(val + key - key2);
                idx++;
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 2;
        }

        public static int valueB() {
            return 5;
        }
    }

    public static class PairDecoder extends TwoArgDecoder {
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;
        public static int shiftState = 0;

        @Override
        public String decode(String input, char key1, char key2) {
            int[] codes = new int[input.length()];
            if ((valueA() + STEP) * valueA() % CONTROL_VALUE != shiftState) {
                shiftState = 62;
            }
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                // Subtracts key1 + idx and adds key2, the exact negation of ShiftDecoder's offset.
                // For 10 and 4 at idx 2 it subtracts 8.
                int encoded = codec.encode(val - (key1 + idx) + key2);
                if ((valueA() + STEP) * valueA() % CONTROL_VALUE != valueB()) {
                    STEP = 79;
                }
                codes[idx] = encoded;
                idx++;
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 50;
        }

        public static int valueB() {
            return 0;
        }
    }

    // ------------------------------------------------------------------ one-arg decoders
    public static class CharKeyDecoder extends OneArgDecoder {
        public static int BASE_SHIFT = 18;
        public static int STEP = 1;
        public static int BASE_MODULUS = 2;

        @Override
        public String decode(String input, char key) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                if (BASE_SHIFT * (BASE_SHIFT + STEP) % BASE_MODULUS != 0) {
                    BASE_SHIFT = 85;
                    STEP = valueA();
                }
                char k = StringDecoder.getKeyChars()[idx % StringDecoder.getKeyChars().length];
                // Same form as KeyedStrideAddDecoder with key2 fixed at 1: key + key + idx is
                // summed first, and then XORed with the key char. For key 10 at idx 2, 22 is
                // XORed.
                codes[idx] = codec.encode(val + (k ^ (key + key + idx)));
                idx++;
            }
            String result = new String(codes, 0, idx);
            if (BASE_SHIFT * (BASE_SHIFT + STEP) % BASE_MODULUS != 0) {
                BASE_SHIFT = valueA();
                STEP = valueA();
            }
            return result;
        }

        public static int valueA() {
            return 18;
        }
    }

    public static class KeyTableXorDecoder extends OneArgDecoder {
        public static int BASE_SHIFT = 25;
        public static int shiftState = 0;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                if ((BASE_SHIFT + valueA()) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                    BASE_SHIFT = valueB();
                    shiftState = 95;
                }
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                char[] keys = StringDecoder.getKeyChars();
                // keys and the length come from two getKeyChars calls that both return the same
                // field, so the index wraps within that array.
                int keyIndex = idx % StringDecoder.getKeyChars().length;
                if ((BASE_SHIFT + valueA()) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                    BASE_SHIFT = valueB();
                    shiftState = valueB();
                }
                // XORs the key char with key + idx, which uses one copy of key, and subtracts the
                // result. For key 10 at idx 2 the XOR operand is 12.
                codes[idx] = codec.encode(val - (keys[keyIndex] ^ (key + idx)));
                idx++;
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 1;
        }

        public static int valueB() {
            return 40;
        }
    }

    public static class ChecksumDecoder extends OneArgDecoder {
        public static int BASE_SHIFT = 39;
        public static int shiftState = 0;
        public static int STEP = 1;

        @Override
        public String decode(String input, char key) {
            // constantA here is this class's own method returning 2, not the outer 57. With 40 *
            // 39 = 1560 even, the branch is skipped.
            if ((BASE_SHIFT + STEP) * BASE_SHIFT % constantA() != shiftState) {
                BASE_SHIFT = 76;
                shiftState = 88;
            }
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                // Subtracts key ^ idx. For key 5 at idx 3, 5 ^ 3 = 6 is subtracted; at idx 0 the
                // offset is key itself.
                codes[idx] = codec.encode(val - (key ^ idx));
                idx++;
                if ((BASE_SHIFT + STEP) * BASE_SHIFT % constantA() != shiftState) {
                    BASE_SHIFT = valueA();
                    shiftState = valueA();
                }
            }
            return new String(codes, 0, idx);
        }

        public static int constantA() {
            return 2;
        }

        public static int valueA() {
            return 30;
        }
    }

    public static class SingleCharDecoder extends OneArgDecoder {
        public static int BASE_SHIFT = 68;
        public static int shiftState = 0;
        public static int CONTROL_VALUE = 2;
        public static int STEP = 1;

        @Override
        public String decode(String input, char key) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                if ((BASE_SHIFT + valueA()) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                    BASE_SHIFT = valueB();
                    shiftState = valueB();
                }
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                // Adds key ^ idx, the same quantity ChecksumDecoder subtracts, so key 5 at idx 3
                // adds 6.
                codes[idx] = codec.encode(val + (key ^ idx));
                idx++;
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 1;
        }

        public static int valueB() {
            return 43;
        }
    }

    public static class TableDecoder extends OneArgDecoder {
        public static int BASE_SHIFT = 71;
        public static int shiftState = 0;
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key) {
            int length = input.length();
            if ((BASE_SHIFT + STEP) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                BASE_SHIFT = valueA();
                shiftState = valueA();
            }

            int[] codes = new int[length];
            CharReader reader = new CharReader(input);
            int idx = 0;

            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                // Adds three times key plus idx, summed as ints, so key 5 at idx 2 adds 17.
                // TripleKeySubtractDecoder removes the same amount.
                int encoded = codec.encode(val + (key + key + key + idx));

                if ((BASE_SHIFT + STEP) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                    BASE_SHIFT = valueA();
                    shiftState = 96;
                }

                codes[idx] = encoded;
                idx++;
            }

            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 8;
        }
    }

    public static class DoubleKeyAddDecoder extends OneArgDecoder {
        public static int BASE_SHIFT = 81;
        public static int shiftState = 0;
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key) {
            int shift = BASE_SHIFT;
            // valueB is 1, so this is the same even-product test used elsewhere: 81 * 82 = 6642
            // leaves remainder 0 and the branch is skipped.
            if (shift * (shift + valueB()) % CONTROL_VALUE != 0) {
                BASE_SHIFT = 2;
                shiftState = valueA();
            }
            int[] codes = new int[input.length()];
            if ((BASE_SHIFT + STEP) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                BASE_SHIFT = 43;
                shiftState = valueA();
            }
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                // Adds 2 * key + idx, so key 5 at idx 2 adds 12; DoubleKeySubtractDecoder
                // subtracts the same amount.
                codes[idx] = codec.encode(val + (key + key + idx));
                idx++;
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 32;
        }

        public static int valueB() {
            return 1;
        }
    }

    public static class OffsetAddDecoder extends OneArgDecoder {
        public static int BASE_SHIFT = 54;
        public static int shiftState = 0;
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                // The offset grows by one for each position, so key 5 gives 5, 6 and 7 for the
                // first three codes; OffsetSubtractDecoder removes the same offsets.
                int offset = key + idx;
                int encoded = codec.encode(val + offset);
                if (BASE_SHIFT * (BASE_SHIFT + STEP) % CONTROL_VALUE != 0) {
                    BASE_SHIFT = valueA();
                    shiftState = 55;
                }
                codes[idx] = encoded;
                idx++;
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 2;
        }
    }

    public static class TripleKeySubtractDecoder extends OneArgDecoder {
        public static int BASE_SHIFT = 88;
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key) {
            if (BASE_SHIFT * (BASE_SHIFT + STEP) % CONTROL_VALUE != 0) {
                BASE_SHIFT = valueA();
                STEP = valueA();
            }
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            if (BASE_SHIFT * (BASE_SHIFT + STEP) % CONTROL_VALUE != 0) {
                BASE_SHIFT = 87;
                STEP = valueA();
            }
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                int val = codec.decode(ch);
                // Subtracts 3 * key + idx, the amount TableDecoder adds, so key 5 at idx 2
                // subtracts 17.
                codes[idx] = codec.encode(val - (key + key + key + idx));
                idx++;
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 46;
        }
    }

    public static class DoubleKeySubtractDecoder extends OneArgDecoder {
        public static int BASE_SHIFT = 90;
        public static int CONTROL_VALUE = 2;
        public static int STEP = 1;

        @Override
        public String decode(String input, char key) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            // (90 + 1) * 90 = 8190 leaves remainder 0, equal to valueA, so CONTROL_VALUE stays 2.
            // The loop's check divides by CONTROL_VALUE, and a zero there would throw
            // ArithmeticException, which the dispatcher turns into "".
            if ((BASE_SHIFT + valueB()) * BASE_SHIFT % CONTROL_VALUE != valueA()) {
                BASE_SHIFT = 74;
                CONTROL_VALUE = 50;
            }
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                BaseCodec codec = BaseCodec.of(ch);
                // Subtracts 2 * key + idx, so key 5 at idx 2 subtracts 12.
                int encoded = codec.encode(codec.decode(ch) - (key + key + idx));
                if (BASE_SHIFT * (BASE_SHIFT + STEP) % CONTROL_VALUE != 0) {
                    BASE_SHIFT = valueC();
                    STEP = 50;
                }
                codes[idx] = encoded;
                idx++;
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 0;
        }

        public static int valueB() {
            return 1;
        }

        public static int valueC() {
            return 24;
        }
    }

    public static class OffsetSubtractDecoder extends OneArgDecoder {
        public static int BASE_SHIFT = 11;
        public static int shiftState = 0;
        public static int STEP = 1;
        public static int CONTROL_VALUE = 2;

        @Override
        public String decode(String input, char key) {
            int[] codes = new int[input.length()];
            CharReader reader = new CharReader(input);
            int idx = 0;
            while (reader.hasNext()) {
                int ch = reader.nextChar();
                // (11 + 1) * 11 = 132 is even and shiftState is 0, so neither check in this loop
                // changes anything.
                if ((BASE_SHIFT + STEP) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                    BASE_SHIFT = 9;
                    shiftState = valueA();
                }
                BaseCodec codec = BaseCodec.of(ch);
                // Subtracts key + idx, so for key 5 the first three codes lose 5, 6 and 7.
                codes[idx] = codec.encode(codec.decode(ch) - (key + idx));
                if ((BASE_SHIFT + STEP) * BASE_SHIFT % CONTROL_VALUE != shiftState) {
                    BASE_SHIFT = valueA();
                    shiftState = valueA();
                }
                idx++;
            }
            return new String(codes, 0, idx);
        }

        public static int valueA() {
            return 16;
        }
    }
}

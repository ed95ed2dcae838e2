/*
 * Converts between hex text and bytes. toHexString maps each byte to two characters from a digit
 * table that the static initialiser builds once, high nibble first. decodeHex takes the text's
 * characters in pairs and joins two nibble values into a byte, getting each value from a static
 * method looked up by reflection. The public ints keyA, keyB, stepValue and modulus are shared by
 * every call, and they are tested, and at times replaced, throughout the initialiser and the
 * conversions.
 */
package app.ble.gatt;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class HexCodec {
    /**
     * Filled once by the static initialiser; toHexString indexes it with values 0 to 15, so it
     * must hold at least 16 entries.
     */
    private static final char[] hexDigits;
    /**
     * With these start values, (keyA + stepValue) * keyA is 57 * 56 = 3192, and 3192 % 2 is 0,
     * which equals keyB. Tests below that compare this product with keyB or with 0 therefore come
     * out false while these values hold.
     */
    public static int keyA     = 56;
    public static int keyB     =  0;
    public static int stepValue = 1;
    public static int modulus  = 2;

    static {
        char first = (char) (CharKeySource.nextCharKey() ^ 0x55f0d5e0);
        char second = (char) (CharKeySource.nextCharKey() ^ 0x55f0d580);
        int third = CharMaskSource.nextCharMask() ^ 0x9cbc946e;
        // While stepValue is 1 and modulus is 2, the left side is a product of two consecutive
        // ints, which stays even even after overflow, so it is 0. This branch is then taken only
        // when keyB is not 0.
        if ((keyA + stepValue) * keyA % modulus != keyB) {
            // Each new key is the int returned by a public static no-argument method; the class
            // name and the method name are both computed at run time.
            keyA = invokeInt(loadClass(StringDecoder.decryptWithKeyPair("",
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc94ab),
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf5012995))),
                    StringDecoder.decryptWithKeyPair("",
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc9401),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d5a7)));
            keyB = invokeInt(loadClass(StringDecoder.decryptWithKey("",
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc946c),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d5fc),
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc9469))),
                    StringDecoder.decryptWithKey("",
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc9476),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d5cd),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d5a1)));
        }
        // The digit text is built from the three characters taken at the top, whatever the
        // branches in between did.
        String digits = StringDecoder.decryptWithKey("", first, second, (char) third);
        if ((keyA + stepValue) * keyA % modulus != keyB) {
            // This test compares with 0, not keyB, so under the same rule it is false whenever
            // stepValue is 1 and modulus is 2.
            if (keyA * (keyA + stepValue) % modulus != 0) {
                keyA = invokeInt(loadClass(StringDecoder.decryptWithKeyPair("",
                        (char) (CharKeySource.nextCharKey() ^ 0x55f0d5d2),
                        (char) (CharSaltSource.nextCharSalt() ^ 0xeaac60d))),
                        StringDecoder.decryptWithKeyPair("",
                        (char) (CharKeySource.nextCharKey() ^ 0x55f0d561),
                        (char) (CharSeedSource.nextCharSeed() ^ 0xf5012990)));
                keyB = invokeInt(loadClass(StringDecoder.decryptWithKey("",
                        (char) (CharSeedSource.nextCharSeed() ^ 0xf501290c),
                        (char) (CharSeedSource.nextCharSeed() ^ 0xf50129e6),
                        (char) (CharSaltSource.nextCharSalt() ^ 0xeaac608))),
                        StringDecoder.decryptWithKeyPair("",
                        (char) (CharMaskSource.nextCharMask() ^ 0x9cbc949b),
                        (char) (CharKeySource.nextCharKey() ^ 0x55f0d5a1)));
            }
            keyA = invokeInt(loadClass(StringDecoder.decryptWithKeyPair("",
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d554),
                    (char) (CharSaltSource.nextCharSalt() ^ 0xeaac602))),
                    StringDecoder.decryptWithKey("",
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf5012966),
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf50129ec),
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc946b)));
            keyB = invokeInt(loadClass(StringDecoder.decryptWithKeyPair("",
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d5c0),
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc946f))),
                    StringDecoder.decryptWithKeyPair("",
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf5012927),
                    (char) (CharSaltSource.nextCharSalt() ^ 0xeaac60a)));
        }
        // The table is set last, after every key update, and being final it keeps this array for
        // the life of the class.
        hexDigits = digits.toCharArray();
    }

    /**
     * Gives 0-9 for '0'-'9', 10-15 for 'A'-'F' and 'a'-'f', and -1 for any other char; for
     * example, 'C' gives 2 + 10 = 12. Every char that is not a decimal digit first costs two
     * reflective calls, whose results only steer the key updates.
     */
    private static int  hexDigitValue(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        }
        int probe = invokeInt(loadClass(StringDecoder.decryptWithKey("",
                (char) (CharSeedSource.nextCharSeed() ^ 0xf50129bf),
                (char) (CharSaltSource.nextCharSalt() ^ 0xeaac6cf),
                (char) (CharSeedSource.nextCharSeed() ^ 0xf5012994))),
                StringDecoder.decryptWithKey("",
                (char) (CharMaskSource.nextCharMask() ^ 0x9cbc94af),
                (char) (CharSaltSource.nextCharSalt() ^ 0xeaac6c0),
                (char) (CharSeedSource.nextCharSeed() ^ 0xf5012990))) + stepValue;
        int factor = invokeInt(loadClass(StringDecoder.decryptWithKeyPair("",
                (char) (CharSeedSource.nextCharSeed() ^ 0xf5012995),
                (char) (CharSaltSource.nextCharSalt() ^ 0xeaac60f))),
                StringDecoder.decryptWithKey("",
                (char) (CharSaltSource.nextCharSalt() ^ 0xeaac604),
                (char) (CharSaltSource.nextCharSalt() ^ 0xeaac62d),
                (char) (CharKeySource.nextCharKey() ^ 0x55f0d5a6)));
        // If probe * factor leaves a remainder other than keyB (with keyB at 0, when the product
        // is odd), keyA is replaced and keyB becomes 74. While modulus is 2, this makes every
        // later comparison with keyB true.
        if (probe * factor % modulus != keyB) {
            keyA = invokeInt(loadClass(StringDecoder.decryptWithKey("",
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf50129ef),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d50c),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d5a7))),
                    StringDecoder.decryptWithKey("",
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf50129c1),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d54b),
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf5012995)));
            keyB = 74;
        }
        // Upper-case letters are checked before lower-case ones. The key updates inside do not
        // touch ch, so the result is ch - 'A' + 10 either way.
        if ('A' <= ch && ch <= 'F') {
            if ((keyA + stepValue) * keyA % modulus != keyB) {
                keyA = invokeInt(loadClass(StringDecoder.decryptWithKey("",
                        (char) (CharSaltSource.nextCharSalt() ^ 0xeaac698),
                        (char) (CharSaltSource.nextCharSalt() ^ 0xeaac66d),
                        (char) (CharSeedSource.nextCharSeed() ^ 0xf5012993))),
                        StringDecoder.decryptWithKey("",
                        (char) (CharMaskSource.nextCharMask() ^ 0x9cbc9486),
                        (char) (CharSaltSource.nextCharSalt() ^ 0xeaac6a6),
                        (char) (CharMaskSource.nextCharMask() ^ 0x9cbc946e)));
                keyB = 73;
                if (keyA * (keyA + stepValue) % modulus != 0) {
                    keyA = 97;
                    keyB = invokeInt(loadClass(StringDecoder.decryptWithKeyPair("",
                            (char) (CharKeySource.nextCharKey() ^ 0x55f0d5fa),
                            (char) (CharSeedSource.nextCharSeed() ^ 0xf5012991))),
                            StringDecoder.decryptWithKeyPair("",
                            (char) (CharSeedSource.nextCharSeed() ^ 0xf5012942),
                            (char) (CharSaltSource.nextCharSalt() ^ 0xeaac60b)));
                }
            }
            return ch - 'A' + 10;
        }
        // Anything outside 'a'-'f' at this point, such as 'g', a space or a non-ASCII char, gives
        // -1.
        if ('a' > ch || ch > 'f') {
            return -1;
        }
        return ch - 'a' + 10;
    }

	/**
	 * Decodes the given hex string into a byte array.
	 */
	public static byte[] decodeHex(String hex) {
		// The output holds half the text's length, rounded down, and empty text gives an empty
		// array. With an odd length the loop still starts a pair at the last char, and charAt(i +
		// 1) then throws StringIndexOutOfBoundsException.
		byte[] bytes = new byte[hex.length() / 2];
		// i walks the text two chars at a time and j counts the bytes written, so j is always i /
		// 2.
		for (int i = 0, j = 0; i < hex.length(); i += 2) {
            // The key checks in the loop run once per pair, before that pair's chars are read, and
            // do not touch i, j or bytes.
            if (keyA * (keyA + stepValue) % modulus != 0) {
                keyA = invokeInt(loadClass(StringDecoder.decryptWithKey("",
                        (char) (CharSaltSource.nextCharSalt() ^ 0xeaac6b6),
                        (char) (CharSaltSource.nextCharSalt() ^ 0xeaac688),
                        (char) (CharSaltSource.nextCharSalt() ^ 0xeaac609))),
                        StringDecoder.decryptWithKeyPair("",
                        (char) (CharSeedSource.nextCharSeed() ^ 0xf5012937),
                        (char) (CharKeySource.nextCharKey() ^ 0x55f0d5a1)));
                keyB = 80;
                if ((keyA + stepValue) * keyA % modulus != keyB) {
                    keyA = invokeInt(loadClass(StringDecoder.decryptWithKeyPair("",
                            (char) (CharKeySource.nextCharKey() ^ 0x55f0d59d),
                            (char) (CharSeedSource.nextCharSeed() ^ 0xf5012996))),
                            StringDecoder.decryptWithKeyPair("",
                            (char) (CharKeySource.nextCharKey() ^ 0x55f0d541),
                            (char) (CharSeedSource.nextCharSeed() ^ 0xf5012997)));
                    keyB = invokeInt(loadClass(StringDecoder.decryptWithKey("",
                            (char) (CharMaskSource.nextCharMask() ^ 0x9cbc94c2),
                            (char) (CharMaskSource.nextCharMask() ^ 0x9cbc9469),
                            (char) (CharMaskSource.nextCharMask() ^ 0x9cbc9469))),
                            StringDecoder.decryptWithKey("",
                            (char) (CharSeedSource.nextCharSeed() ^ 0xf5012935),
                            (char) (CharMaskSource.nextCharMask() ^ 0x9cbc940c),
                            (char) (CharKeySource.nextCharKey() ^ 0x55f0d5a4)));
                }
            }
            char high = hex.charAt(i);
            // The nibble value comes from a declared static char-to-int method of a class found by
            // name at run time, and it is used as returned, with no range check here.
            int highValue = invokeCharInt(loadClass(StringDecoder.decryptWithKey("",
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc9419),
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf501290e),
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc946c))),
                    StringDecoder.decryptWithKey("",
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf50129c3),
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc94dc),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d5a1)), high);
            char low = hex.charAt(i + 1);
            int lowValue = invokeCharInt(loadClass(StringDecoder.decryptWithKey("",
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc944e),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d5c7),
                    (char) (CharSaltSource.nextCharSalt() ^ 0xeaac60f))),
                    StringDecoder.decryptWithKeyPair("",
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf5012935),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d5a2)), low);
            // Joins the nibbles high first: values 10 and 15 give 175, which the byte cast stores
            // as -81 (0xAF). A value outside 0-15 alters the byte rather than causing a failure.
            byte b = (byte) (highValue * 16 + lowValue);
            // Only keyA and keyB change here; b is already computed and is stored unchanged.
            if ((keyA + stepValue) * keyA % modulus != keyB) {
                keyA = 44;
                keyB = 32;
            }
			bytes[j++] = b;
		}
		return bytes;
	}

	/**
	 * Converts the given byte array to a hex string.
	 */
	public static String toHexString(byte[] bytes) {
		// Each byte becomes two chars, so the builder is sized exactly. An empty array gives an
		// empty string, and a null array throws NullPointerException here.
		StringBuilder s = new StringBuilder(bytes.length * 2);
        if (keyA * (keyA + stepValue) % modulus != 0) {
            keyA = invokeInt(loadClass(StringDecoder.decryptWithKey("",
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d541),
                    (char) (CharSaltSource.nextCharSalt() ^ 0xeaac62e),
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf5012997))),
                    StringDecoder.decryptWithKey("",
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d59f),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d5c0),
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf5012991)));
            keyB = 62;
        }
        byte[] bytes1 = bytes;
        int length = bytes1.length;
        int index = 0;
        if (keyA * (keyA + stepValue) % modulus != 0) {
            keyA = invokeInt(loadClass(StringDecoder.decryptWithKey("",
                    (char) (CharSeedSource.nextCharSeed() ^ 0xf50129ef),
                    (char) (CharKeySource.nextCharKey() ^ 0x55f0d52d),
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc946f))),
                    StringDecoder.decryptWithKey("",
                    (char) (CharMaskSource.nextCharMask() ^ 0x9cbc9407),
                    (char) (CharSaltSource.nextCharSalt() ^ 0xeaac622),
                    (char) (CharSaltSource.nextCharSalt() ^ 0xeaac60f)));
            keyB = 41;
        }
        while (index < length) {
            byte b = bytes1[index];
            // The & 0xf strips the sign that the shift carries down: for -81, b >> 4 is -6 and -6
            // & 0xf is 10, so the high digit comes from entry 10.
            s.append(hexDigits[(b >> 4) & 0xf]);
            if (keyA * (keyA + stepValue) % modulus != 0) {
                keyA = invokeInt(loadClass(StringDecoder.decryptWithKeyPair("",
                        (char) (CharSaltSource.nextCharSalt() ^ 0xeaac6ab),
                        (char) (CharSeedSource.nextCharSeed() ^ 0xf5012997))),
                        StringDecoder.decryptWithKeyPair("",
                        (char) (CharSeedSource.nextCharSeed() ^ 0xf5012993),
                        (char) (CharKeySource.nextCharKey() ^ 0x55f0d5ab)));
                keyB = 59;
            }
            // The low nibble comes second: -81 & 0xf is 15, so 0xAF gives entries 10 and then 15.
            s.append(hexDigits[b & 0xf]);
            index++;
		}
        return s.toString();
	}

    public static int getSix() {
        return 6;
    }

    /**
     * Loads a class by name; a lookup failure is rethrown unchecked.
     */
    private static Class<?> loadClass(String name) {
        // Class.forName uses this class's loader and initialises the class it loads, so that
        // class's static initialiser runs on the first lookup.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Calls a public static method without parameters and returns its int result.
     */
    private static int invokeInt(Class<?> owner, String name) {
        try {
            // getMethod finds only public methods, inherited ones included. invoke with null works
            // because the target is static, and the boxed Integer result is then unboxed to int.
            Method method = owner.getMethod(name);
            return (Integer) method.invoke(null);
        } catch (InvocationTargetException e) {
            // The exception thrown inside the called method is passed on unwrapped, so callers see
            // it as it was thrown.
            throw sneakyThrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Calls a declared static method with a char parameter and returns its int result.
     */
    private static int invokeCharInt(Class<?> owner, String name, char value) {
        try {
            // Unlike getMethod, getDeclaredMethod also finds non-public methods, but only those
            // declared on owner itself. The char is boxed for invoke.
            Method method = owner.getDeclaredMethod(name, char.class);
            return (Integer) method.invoke(null, value);
        } catch (InvocationTargetException e) {
            throw sneakyThrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * T is inferred as an unchecked type at each call, so any Throwable, checked or not, leaves
     * without a throws clause. The RuntimeException return type lets callers write throw
     * sneakyThrow(e), so the compiler sees that branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

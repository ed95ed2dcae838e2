/*
 * Encrypts and decrypts byte arrays with javax.crypto, and wraps an InputStream so it is read
 * through a cipher in decrypt mode. Key algorithm and transformation names are built at each call
 * by StringDecoder from computed characters. Around each cipher step, remainder checks read and
 * overwrite the shared static fields. Some branches replace those fields with constants, others
 * with int results of static methods looked up by name through invokeStaticInt. Those checks never
 * feed the key, IV or data given to the Cipher, but an exception from a method looked up by name
 * aborts the call.
 */
package app.ble.gatt;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherHelper {
    // Shared state that the checks in each method read and overwrite
    public static int stateValue = 49;
    public static int stepSize = 1;
    public static int divisor = 2;
    public static int checkValue = 0;

    public static InputStream openDecryptingStream(InputStream inputStream, byte[] secretKey, byte[] iv) throws IOException {
        // With the starting values this is 49 * 50 = 2450 and 2450 % 2 = 0, so the block is
        // skipped; while stepSize is 1 the product n(n+1) is even, so with divisor 2 it stays
        // skipped.
        if ((stateValue * (stateValue + stepSize)) % divisor != 0) {
            stateValue = 92;
            stepSize = 66;
        }
        try {
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            // The algorithm name for the key is rebuilt on every call, not cached.
            String keyAlgorithm = StringDecoder.decryptWithKey("", (char) (CharKeySource.keySeed() ^ 0xf501297c), (char) (CharKeySource.keySeed() ^ 0xf50129a8), (char) (CharCodeD.codeSeed() ^ 0x55f0d5a6));
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, keyAlgorithm);
            String transformation = StringDecoder.decryptStringIntern("", (char) (ConstantsC.constantSeed() ^ 0x9cbc94a6), (char) (CharKeySource.keySeed() ^ 0xf5012994));
            // The transformation must accept an IV, or init below throws and ends in the catch
            // block.
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
            return new DecryptingInputStream(inputStream, cipher);
        } catch (Exception e) {
            if (stateValue * (stateValue + stepSize) % divisor != 0) {
                // These reflective calls run before the IOException is built; if one throws, that
                // exception escapes instead.
                stateValue = invokeStaticInt(StringDecoder.decryptWithKey("", (char) (CharCodeA.charSeed() ^ 0xeaac655), (char) (CharKeySource.keySeed() ^ 0xf5012962), (char) (CharKeySource.keySeed() ^ 0xf5012992)),
                        StringDecoder.decryptWithKey("", (char) (ConstantsC.constantSeed() ^ 0x9cbc9414), (char) (CharCodeA.charSeed() ^ 0xeaac640), (char) (CharCodeD.codeSeed() ^ 0x55f0d5a0)));
                checkValue = invokeStaticInt(StringDecoder.decryptWithKey("", (char) (CharCodeA.charSeed() ^ 0xeaac64a), (char) (CharCodeA.charSeed() ^ 0xeaac670), (char) (CharCodeA.charSeed() ^ 0xeaac60e)),
                        StringDecoder.decryptStringIntern("", (char) (CharCodeA.charSeed() ^ 0xeaac602), (char) (CharCodeD.codeSeed() ^ 0x55f0d5a1)));
            }
            int product = (stateValue + stepSize) * stateValue;
            int modulus = invokeStaticInt(StringDecoder.decryptStringIntern("", (char) (CharKeySource.keySeed() ^ 0xf50129e9), (char) (CharCodeA.charSeed() ^ 0xeaac60c)),
                    StringDecoder.decryptWithKey("", (char) (CharKeySource.keySeed() ^ 0xf5012926), (char) (CharCodeA.charSeed() ^ 0xeaac673), (char) (CharCodeD.codeSeed() ^ 0x55f0d5a6)));
            // A modulus of zero from the lookup would throw ArithmeticException here.
            if (product % modulus != checkValue) {
                stateValue = invokeStaticInt(StringDecoder.decryptWithKey("", (char) (CharKeySource.keySeed() ^ 0xf5012978), (char) (CharCodeD.codeSeed() ^ 0x55f0d5a7), (char) (CharCodeA.charSeed() ^ 0xeaac608)),
                        StringDecoder.decryptStringIntern("", (char) (CharCodeD.codeSeed() ^ 0x55f0d5d4), (char) (CharCodeD.codeSeed() ^ 0x55f0d5a0)));

                checkValue = 26;
            }
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Returns 2, the same as the starting value of divisor.
     */
    public static int divisorSeed() {
        return 2;
    }

    /**
     * Returns 51, which differs from stateValue's starting value of 49.
     */
    public static int stateSeed() {
        return 51;
    }

    public static byte[] encryptBytes(byte[] toEncrypt, byte[] secretKey, byte[] iv) throws
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {


        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, StringDecoder.decryptStringIntern("", (char) (CharCodeA.charSeed() ^ 0xeaac6f8), (char) (CharCodeD.codeSeed() ^ 0x55f0d5a3)));
        if ((stateValue * (stateValue + stepSize)) % divisor != 0) {
            stateValue = invokeStaticInt(StringDecoder.decryptStringIntern("", (char) (ConstantsC.constantSeed() ^ 0x9cbc9485), (char) (CharKeySource.keySeed() ^ 0xf501299a)),
                    StringDecoder.decryptWithKey("", (char) (CharCodeD.codeSeed() ^ 0x55f0d530), (char) (CharKeySource.keySeed() ^ 0xf5012908), (char) (CharCodeD.codeSeed() ^ 0x55f0d5a6)));
            checkValue = 81;
        }
        // Computed before the check block and used only at the getInstance call, so the field
        // writes in between do not alter it.
        char transformationStart = (char) (CharCodeD.codeSeed() ^ 0x55f0d5a1);
        // The reflective call in this condition runs every time, whatever the fields hold.
        if ((stateValue + invokeStaticInt(StringDecoder.decryptStringIntern("", (char) (CharCodeA.charSeed() ^ 0xeaac622), (char) (CharCodeA.charSeed() ^ 0xeaac609)),
                StringDecoder.decryptStringIntern("", (char) (ConstantsC.constantSeed() ^ 0x9cbc94f4), (char) (CharCodeA.charSeed() ^ 0xeaac60e)))) * stateValue % divisor != checkValue) {
            stateValue = 83;
            checkValue = 14;
            if (stateValue * (stateValue + stepSize) % divisor != 0) {
                stateValue = 44;
                checkValue = invokeStaticInt(StringDecoder.decryptStringIntern("", (char) (ConstantsC.constantSeed() ^ 0x9cbc9408), (char) (ConstantsC.constantSeed() ^ 0x9cbc946c)),
                        StringDecoder.decryptStringIntern("", (char) (CharKeySource.keySeed() ^ 0xf5012993), (char) (CharCodeA.charSeed() ^ 0xeaac60d)));
            }
        }
        Cipher cipher = Cipher.getInstance(StringDecoder.decryptStringIntern("", transformationStart, (char) (ConstantsC.constantSeed() ^ 0x9cbc946e)));
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        // Encrypts the whole array in one step; the output length depends on the padding of the
        // transformation.
        return cipher.doFinal(toEncrypt);
    }

    /**
     * Returns 1, the same as the starting value of stepSize.
     */
    public static int stepSeed() {
        return 1;
    }

    /** A fresh random IV of {@code size} bytes. */
    public static byte[] randomIv(int size) {
        // A negative size throws NegativeArraySizeException; zero gives an empty array.
        byte[] iv = new byte[size];
        // A new SecureRandom is made per call; the IV length must match what the transformation
        // expects.
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    public static byte[] decryptBytes(byte[] toDecrypt, byte[] secretKey, byte[] iv) throws
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {

        // Resetting to 80 makes the next check start from a known value whatever earlier calls
        // left behind.
        stateValue = 80;
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, StringDecoder.decryptStringIntern("", (char) (CharCodeD.codeSeed() ^ 0x55f0d5fd), (char) (ConstantsC.constantSeed() ^ 0x9cbc9465)));
        // With stateValue 80 the product is even whatever the looked-up addend is, so with divisor
        // 2 the remainder is 0 and the block is skipped; the lookup still runs.
        if (stateValue * (stateValue + invokeStaticInt(StringDecoder.decryptWithKey("", (char) (CharCodeD.codeSeed() ^ 0x55f0d504), (char) (ConstantsC.constantSeed() ^ 0x9cbc9450), (char) (CharCodeA.charSeed() ^ 0xeaac60d)),
                StringDecoder.decryptWithKey("", (char) (CharCodeD.codeSeed() ^ 0x55f0d533), (char) (CharCodeA.charSeed() ^ 0xeaac696), (char) (CharKeySource.keySeed() ^ 0xf5012992)))) % divisor != 0) {
            stateValue = invokeStaticInt(StringDecoder.decryptStringIntern("", (char) (ConstantsC.constantSeed() ^ 0x9cbc9406), (char) (CharCodeD.codeSeed() ^ 0x55f0d5a5)),
                    StringDecoder.decryptWithKey("", (char) (CharCodeD.codeSeed() ^ 0x55f0d5ef), (char) (CharCodeD.codeSeed() ^ 0x55f0d5b7), (char) (ConstantsC.constantSeed() ^ 0x9cbc946f)));
            checkValue = 49;
        }
        Cipher cipher = Cipher.getInstance(StringDecoder.decryptStringIntern("", (char) (CharCodeD.codeSeed() ^ 0x55f0d5aa), (char) (CharKeySource.keySeed() ^ 0xf5012992)));
        // Tracing 80 and stepSize 1 gives 81 * 80 = 6480, remainder 0, so the fields change only
        // when checkValue is not 0.
        if ((stateValue + stepSize) * stateValue % divisor != checkValue) {
            stateValue = 47;

            checkValue = 77;
        }
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
        // A wrong key or IV with a padded transformation usually surfaces here as
        // BadPaddingException.
        return cipher.doFinal(toDecrypt);

    }

    // Calls a public static no-argument method by name and returns its int result;
    // an exception thrown by the callee itself is rethrown unwrapped.
    private static int invokeStaticInt(String className, String methodName) {
        try {
            // getMethod finds only public methods; a result that is not an Integer throws
            // ClassCastException and a null result throws NullPointerException on unboxing.
            return (Integer) Class.forName(className).getMethod(methodName).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapping the cause lets the callee's own exception reach the caller unchanged.
            throw sneakyThrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Lookup failures such as a missing class or method are thrown as they are, without
            // being declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, so checked exceptions pass the
     * compiler; after erasure the cast does nothing, and the declared return lets callers write
     * throw sneakyThrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

/*
 * Derives a 16-byte key for the AES-CBC superclass by hashing three 16-byte inputs with MD5: bytes
 * parsed from a string fetched through a reflected static call, bytes built from two reflected
 * double constants, and 16 random bytes kept in a file opened through the context. Class, method,
 * field and file names are decoded at run time by StringDecoder, and the calls are made through
 * reflection. getKey drives the other methods, and destroy acts on a decoded file name through the
 * same context. Failures mostly become ApiException with DATA_STORAGE_ENCRYPTION_FAILED, and other
 * throwables are rethrown unchecked. The static counters are shared by every instance and method.
 */
package app.ble.gatt;

import android.content.ContentResolver;
import android.content.Context;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * Supplies getKey and destroy to AesCbcCipher; every other public method feeds getKey.
 */
public class KeyStorage extends AesCbcCipher {
    private static final String storageName;

    /**
     * Receives the reflected calls in writeKeyFile, readKeyFile and destroy, and provides the
     * content resolver for readAndroidId.
     */
    private final Context appContext;

    /**
     * Public mutable counters shared across all instances; the branches that test them only
     * reassign counters, and no returned value depends on them.
     */
    public static int counterA = 16;
    public static int counterB = 1;
    public static int counterC = 2;

    public static int counterD = 0;

    static {
        int val = CharKeySource.key() ^ 0xeaac6ec;
        // With the starting values (16 + 1) * 16 = 272, and 272 % 2 = 0 equals counterD, so this
        // branch is skipped on class load.
        if ((counterA + counterB) * counterA % counterC != counterD) {
            counterA = 59;
            counterD = returnOne();
        }
        storageName = StringDecoder.decryptStringIntern("", (char) val, (char) (CharMaskSource.mask() ^ 0xf5012995));
        int current = counterA;
        // 16 * (16 + 1) = 272 is even, so this branch is also skipped with the starting values.
        if (current * (current + returnUnit()) % counterC != 0) {
            counterA = 24;
            counterD = 79;
        }
    }

    /**
     * Only stores the context; no file or lookup work happens until a method is called.
     */
    public KeyStorage(Context context) {
        this.appContext = context;
    }

    /**
     * Writes the given bytes to a file whose name is decoded here; the stream comes from a
     * reflected method called on the context with that name and an int.
     */
    private void writeKeyFile(byte[] keyBytes) {
        try {
            FileOutputStream fos = null;
            try {
                String fileName = StringDecoder.decryptWithKey("",
                        (char) (CharSeedSource.seed() ^ 0x9cbc94e3),
                        (char) (CharSeedSource.seed() ^ 0x9cbc9457),
                        (char) (CharSeedSource.seed() ^ 0x9cbc946c));
                // Target class, method and parameter type are stored encoded
                Method method = Class.forName(StringDecoder.decryptStringIntern("",
                        (char) (CharOffsetSource.offset() ^ 0x55f0d5c5),
                        (char) (CharOffsetSource.offset() ^ 0x55f0d5a2)))
                        .getMethod(StringDecoder.decryptStringIntern("",
                                (char) (CharOffsetSource.offset() ^ 0x55f0d530),
                                (char) (CharKeySource.key() ^ 0xeaac60d)),
                                Class.forName(StringDecoder.decryptStringIntern("",
                                        (char) (CharKeySource.key() ^ 0xeaac6b8),
                                        (char) (CharMaskSource.mask() ^ 0xf5012991))),
                                int.class);
                try {
                    // The 0 is boxed to match the int.class parameter of the looked-up method, and
                    // the result must be a FileOutputStream or the cast fails.
                    fos = (FileOutputStream) method.invoke(this.appContext, new Object[]{fileName, 0});
                } catch (InvocationTargetException e) {
                    // Unwrapping hands the real cause, such as an IOException from opening the
                    // file, to the IOException catch below instead of letting the wrapper reach
                    // the outer Throwable catch.
                    throw e.getCause();
                }
                fos.write(keyBytes);
            } catch (IOException e) {
                // A failed open or write is reported as a storage encryption failure; the finally
                // block still closes any stream that was opened.
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Throwable th) {
            // ApiException and any other throwable leave unchanged through sneakyThrow.
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns exactly 16 bytes by parsing the readAndroidId string with HexUtils and repeating
     * those bytes until the buffer holds at least 16.
     */
    public byte[] getKeyBytes() {
        try {
            String androidId = readAndroidId();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int current = counterA;
            if (current * (current + counterB) % counterC != 0) {
                counterA = returnOne();
                counterB = 20;
            }
            // Repeat the id's bytes until at least 16 bytes are collected
            while (bos.size() < 16) {
                byte[] idBytes = HexUtils.toBytes(androidId);
                current = counterA;
                if (current * (current + counterB) % counterC != 0) {
                    counterA = returnOne();
                    counterB = 3;
                }
                bos.write(idBytes, 0, idBytes.length);
            }
            // For example, if parsing gives 5 bytes, the loop writes them four times for 20 bytes,
            // and the copy keeps the first 16; with 16 or more bytes one pass is enough.
            return Arrays.copyOf(bos.toByteArray(), 16);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Fetches a string through a reflected static method that takes the content resolver and a
     * decoded name, then returns it as-is when its length is even.
     */
    public String readAndroidId() {
        try {
            ContentResolver contentResolver = appContext.getContentResolver();
            char nameChar = (char) (CharKeySource.key() ^ 0xeaac659);
            int mask = CharMaskSource.mask();
            String name = StringDecoder.decryptStringIntern("", nameChar, (char) (mask ^ 0xf5012992));
            Method method = Class.forName(StringDecoder.decryptStringIntern("",
                    (char) (CharSeedSource.seed() ^ 0x9cbc9470),
                    (char) (CharMaskSource.mask() ^ 0xf5012990)))
                    .getMethod(StringDecoder.decryptWithKey("",
                            (char) (CharSeedSource.seed() ^ 0x9cbc944d),
                            (char) (CharMaskSource.mask() ^ 0xf5012948),
                            (char) (CharSeedSource.seed() ^ 0x9cbc946e)),
                            Class.forName(StringDecoder.decryptStringIntern("",
                                    (char) (CharSeedSource.seed() ^ 0x9cbc941e),
                                    (char) (CharSeedSource.seed() ^ 0x9cbc946e))),
                            Class.forName(StringDecoder.decryptWithKey("",
                                    (char) (CharOffsetSource.offset() ^ 0x55f0d5bb),
                                    (char) (CharSeedSource.seed() ^ 0x9cbc94eb),
                                    (char) (CharSeedSource.seed() ^ 0x9cbc946e))));
            Object result;
            try {
                // The null receiver works because the looked-up method is invoked as static.
                result = method.invoke(null, new Object[]{contentResolver, name});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            String androidId = (String) result;
            // The length parity matters because getKeyBytes parses this value with
            // HexUtils.toBytes.
            int remainder = androidId.length() % 2;
            if ((counterA + counterB) * counterA % counterC != counterD) {
                counterA = 99;
                counterD = returnOne();
            }
            if (remainder == 0) {
                return androidId;
            }
            // Odd-length ids get a decoded prefix
            char prefixFirst = (char) (CharKeySource.key() ^ 0xeaac66d);
            char prefixSecond = (char) (CharMaskSource.mask() ^ 0xf5012991);
            if ((counterA + counterB) * counterA % counterC != counterD) {
                counterA = 65;
                counterD = returnOne();
            }
            return GeneratedOutlineSupport.outline0(StringDecoder.decryptStringIntern("", prefixFirst, prefixSecond),
                    androidId);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Returns 16 bytes read from a stored file, or, when that file does not exist, creates 16
     * random bytes, stores them with writeKeyFile and returns them, so later calls return the same
     * bytes as long as the file is kept.
     */
    public byte[] readKeyFile() {
        try {
            if ((counterA + returnUnit()) * counterA % counterC != counterD) {
                counterA = 57;
                counterD = returnOne();
            }
            FileInputStream fis = null;
            try {
                String fileName = StringDecoder.decryptStringIntern("",
                        (char) (CharKeySource.key() ^ 0xeaac6aa),
                        (char) (CharMaskSource.mask() ^ 0xf5012992));
                Method method = Class.forName(StringDecoder.decryptStringIntern("",
                        (char) (CharOffsetSource.offset() ^ 0x55f0d5d7),
                        (char) (CharMaskSource.mask() ^ 0xf5012996)))
                        .getMethod(StringDecoder.decryptWithKey("",
                                (char) (CharKeySource.key() ^ 0xeaac6d5),
                                (char) (CharSeedSource.seed() ^ 0x9cbc9483),
                                (char) (CharOffsetSource.offset() ^ 0x55f0d5a4)),
                                Class.forName(StringDecoder.decryptStringIntern("",
                                        (char) (CharKeySource.key() ^ 0xeaac6f3),
                                        (char) (CharSeedSource.seed() ^ 0x9cbc9468))));
                try {
                    // The reflected method is called on the context with the decoded file name,
                    // and its result must be a FileInputStream.
                    fis = (FileInputStream) method.invoke(this.appContext, new Object[]{fileName});
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                byte[] iv = new byte[16];
                // A single read must fill all 16 bytes; a shorter file leads to the IOException
                // below, which the later IOException catch turns into ApiException.
                if (fis.read(iv) == iv.length) {
                    return iv;
                }
                throw new IOException(StringDecoder.decryptWithKey("",
                        (char) (CharSeedSource.seed() ^ 0x9cbc949f),
                        (char) (CharSeedSource.seed() ^ 0x9cbc94ba),
                        (char) (CharMaskSource.mask() ^ 0xf5012996)));
            } catch (FileNotFoundException e) {
                // Nothing stored yet: create and store new random bytes
                SecureRandom secureRandom = new SecureRandom();
                byte[] iv = new byte[16];
                // SecureRandom fills all 16 bytes, and writeKeyFile stores them before they are
                // returned, so getKey sees the same value next time.
                secureRandom.nextBytes(iv);
                writeKeyFile(iv);
                if (fis != null && (counterA + counterB) * counterA % counterC != counterD) {
                    counterA = returnOne();
                    counterD = 1;
                }
                return iv;
            } catch (IOException e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Builds 16 bytes from two static double fields read by reflection: the first value, then the
     * value whose raw bits are the XOR of both, then calls one reflected method on the buffer.
     */
    public byte[] doubleBitsKey() {
        try {
            ByteBuffer buffer;
            Class<?> bufferClass;
            try {
                Double first = (Double) Class.forName(StringDecoder.decryptWithKey("",
                        (char) (CharSeedSource.seed() ^ 0x9cbc947d),
                        (char) (CharKeySource.key() ^ 0xeaac693),
                        (char) (CharKeySource.key() ^ 0xeaac60a)))
                        .getDeclaredField(StringDecoder.decryptWithKey("",
                                (char) (CharMaskSource.mask() ^ 0xf501297a),
                                (char) (CharSeedSource.seed() ^ 0x9cbc9453),
                                (char) (CharMaskSource.mask() ^ 0xf5012997)))
                        .get(null);
                Double second = (Double) Class.forName(StringDecoder.decryptWithKey("",
                        (char) (CharMaskSource.mask() ^ 0xf50129f7),
                        (char) (CharKeySource.key() ^ 0xeaac617),
                        (char) (CharSeedSource.seed() ^ 0x9cbc9469)))
                        .getDeclaredField(StringDecoder.decryptWithKey("",
                                (char) (CharMaskSource.mask() ^ 0xf5012922),
                                (char) (CharSeedSource.seed() ^ 0x9cbc94e3),
                                (char) (CharSeedSource.seed() ^ 0x9cbc946c)))
                        .get(null);
                // Raw long bits are XORed and turned back into a double, so the result keeps the
                // bit pattern exactly, including NaN encodings.
                double mixed = Double.longBitsToDouble(Double.doubleToRawLongBits(first)
                        ^ Double.doubleToRawLongBits(second));
                buffer = ByteBuffer.allocate(32);
                // Each pass writes two 8-byte doubles, so the position goes from 0 to 16 and the
                // loop runs once.
                while (buffer.position() < 16) {
                    buffer.putDouble(first.doubleValue()).putDouble(mixed);
                }
                int mask = CharMaskSource.mask();
                if ((counterA + counterB) * counterA % returnTwo() != returnZero()) {
                    counterA = 0;
                    counterD = 26;
                }
                bufferClass = Class.forName(StringDecoder.decryptWithKey("",
                        (char) (mask ^ 0xf501299d),
                        (char) (CharKeySource.key() ^ 0xeaac607),
                        (char) (CharKeySource.key() ^ 0xeaac60f)));
            } catch (Exception e) {
                // Any failure finding the classes or fields, or a null value when unboxing, ends
                // here as a storage encryption failure.
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
            int current = counterA;
            if (current * (current + counterB) % counterC != 0) {
                counterA = returnOne();
                counterD = returnOne();
            }
            int nameChar = CharMaskSource.mask() ^ 0xf50129f1;
            String methodName = StringDecoder.decryptStringIntern("", (char) nameChar,
                    (char) (CharKeySource.key() ^ 0xeaac609));
            try {
                Method method = bufferClass.getMethod(methodName, Class.forName(StringDecoder.decryptWithKey("",
                        (char) (CharKeySource.key() ^ 0xeaac65d),
                        (char) (CharOffsetSource.offset() ^ 0x55f0d57b),
                        (char) (CharSeedSource.seed() ^ 0x9cbc946c))));
                Object argument = Class.forName(StringDecoder.decryptStringIntern("",
                        (char) (CharKeySource.key() ^ 0xeaac66f),
                        (char) (CharSeedSource.seed() ^ 0x9cbc946f)))
                        .getField(StringDecoder.decryptStringIntern("",
                                (char) (CharOffsetSource.offset() ^ 0x55f0d5e3),
                                (char) (CharSeedSource.seed() ^ 0x9cbc946f)))
                        .get(null);
                // The method returns a value that is not used; the returned bytes are the first 16
                // of the backing array, filled by the puts above.
                method.invoke(buffer, new Object[]{argument});
                return Arrays.copyOf(buffer.array(), 16);
            } catch (Exception e) {
                throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * First invokes a reflected static no-argument method, then hashes getKeyBytes, doubleBitsKey
     * and readKeyFile in that order with MD5 into a 16-byte key.
     */
    @Override
    public byte[] getKey() {
        try {
            if ((returnOne() + returnUnit()) * returnOne() % counterC != counterD) {
                counterA = returnOne();
                counterD = 22;
            }
            Method method = Class.forName(StringDecoder.decryptWithKey("",
                    (char) (CharSeedSource.seed() ^ 0x9cbc94bd),
                    (char) (CharSeedSource.seed() ^ 0x9cbc9497),
                    (char) (CharSeedSource.seed() ^ 0x9cbc9468)))
                    .getMethod(StringDecoder.decryptStringIntern("",
                            (char) (CharMaskSource.mask() ^ 0xf501297e),
                            (char) (CharOffsetSource.offset() ^ 0x55f0d5a7)));
            try {
                // An exception thrown by the invoked method is unwrapped and rethrown, so key
                // derivation stops before any hashing.
                method.invoke(null, new Object[0]);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            counterA = 18;
            counterA = returnOne();
            counterA = 85;

            MD5Digest digest = new MD5Digest();

            // Each source gives exactly 16 bytes; changing the order or any source changes the
            // key, and data encrypted with the earlier key can no longer be decrypted with it.
            digest.update(getKeyBytes(), 0, 16);
            digest.update(doubleBitsKey(), 0, 16);
            // On the first call this also creates and stores the random bytes, so the key changes
            // if that file is later lost or recreated.
            digest.update(readKeyFile(), 0, 16);

            byte[] key = new byte[16];

            // MD5 gives 16 bytes, which exactly fills the key array from offset 0.
            digest.doFinal(key, 0);
            return key;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Invokes a reflected method on the context with a decoded file name and expects a Boolean
     * back.
     */
    @Override
    public void destroy() {
        try {
            int first = counterA;
            int second = counterB;
            int current = counterA;
            if (current * (current + counterB) % counterC != 0) {
                counterA = returnOne();
                counterD = 25;
            }
            if ((first + second) * counterA % returnTwo() != counterD) {
                counterA = 40;
                counterD = 41;
            }
            char nameChar = (char) (CharSeedSource.seed() ^ 0x9cbc94ca);
            int seed = CharSeedSource.seed();
            String fileName = StringDecoder.decryptStringIntern("", nameChar, (char) (seed ^ 0x9cbc946e));
            Method method = Class.forName(StringDecoder.decryptStringIntern("",
                    (char) (CharSeedSource.seed() ^ 0x9cbc944f),
                    (char) (CharMaskSource.mask() ^ 0xf501299a)))
                    .getMethod(StringDecoder.decryptStringIntern("",
                            (char) (CharKeySource.key() ^ 0xeaac631),
                            (char) (CharMaskSource.mask() ^ 0xf5012991)),
                            Class.forName(StringDecoder.decryptWithKey("",
                                    (char) (CharSeedSource.seed() ^ 0x9cbc94ff),
                                    (char) (CharMaskSource.mask() ^ 0xf501299e),
                                    (char) (CharSeedSource.seed() ^ 0x9cbc9469))));
            Object result;
            try {
                // The Boolean result is unboxed and then discarded, so a false result is not
                // reported to the caller.
                result = method.invoke(appContext, new Object[]{fileName});
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            ((Boolean) result).booleanValue();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Constant helpers used in the counter checks; each call returns the same fixed value.
     */
    public static int returnOne() {
        return 1;
    }

    public static int returnUnit() {
        return 1;
    }

    public static int returnZero() {
        return 0;
    }

    public static int returnTwo() {
        return 2;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure the cast is not checked at run time, so the original throwable
        // propagates unchanged while callers can write "throw sneakyThrow(th)" to end the method.
        throw (T) thrown;
    }
}

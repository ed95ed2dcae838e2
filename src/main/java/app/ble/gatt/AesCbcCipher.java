/*
 * Encrypts and decrypts byte arrays with AES in CBC mode through Bouncy Castle, using a key that a
 * subclass supplies through getKey. Input that fills whole blocks goes straight through
 * processCbc. Longer input that does not fill whole blocks uses ciphertext stealing, so the output
 * is as long as the input. processCbc builds a fresh cipher on each call, refuses a key equal to
 * EXPECTED_KEY unless the instance is a ZeroKeyCipher, and wipes the key afterwards. doFinal runs
 * the buffered cipher and trims its output.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;

import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public abstract class AesCbcCipher {

    public static final int BLOCK_SIZE = 16;
    private static final int KEY_SIZE = 16;

    /**
     * Assigned once in the static block below; processCbc compares every key from getKey against
     * it.
     */
    public static final byte[] EXPECTED_KEY;


    public static int scratchA = 74;
    public static int scratchB = 1;
    public static int scratchC = 2;
    public static int scratchD = 0;

    static {


        char keyChar = (char) (DecoderKey.value() ^ 0xf5012966);
        char maskChar = (char) (ConstantsC.value() ^ 0x9cbc9469);


        for (int i = 0; i < (3 + 3 * 3) % 2 + 1; i++) {
            for (int j = 0; j < 4 * (4 + 1) % 2; j++) {
                if ((scratchA + oneValue()) * scratchA % scratchC != zeroValue()) {
                    scratchA = 1;
                    scratchD = 17;
                }
            }
        }


        EXPECTED_KEY = HexUtils.toBytes(StringDecoder.decryptStringIntern("",
                keyChar,
                maskChar));
    }


    /**
     * Runs one CBC pass with no padding and only a KeyParameter, so no IV is given, and data must
     * be a multiple of BLOCK_SIZE; encrypt and decrypt reshape their input so this holds.
     */
    private byte[] processCbc(byte[] data, boolean encrypt) {
        BufferedBlockCipher cipher = new BufferedBlockCipher(
                new CBCBlockCipher(new AESEngine()));

        // The key is fetched anew on every call and zero-filled in the finally block, so a getKey
        // that hands out its stored array instead of a copy loses the key after one use.
        byte[] key = getKey();

        // This check runs before init, so a refused key never reaches the engine.
        if (Arrays.equals(EXPECTED_KEY, key) && !(this instanceof ZeroKeyCipher)) {
            throw new SecurityException(StringDecoder.decryptWithKey("",
                    (char) (DecoderKey.value() ^ 0xf50129a6),
                    (char) (DecoderKey.value() ^ 0xf50129b8),
                    (char) (ConstantsC.value() ^ 0x9cbc946f)));
        }
        cipher.init(encrypt, new KeyParameter(key));

        // A bad-ciphertext failure from the engine is rewrapped as DATA_STORAGE_ENCRYPTION_FAILED
        // in both directions.
        try {
            return doFinal(cipher, data);
        } catch (InvalidCipherTextException e) {
            throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
        } finally {
            byte[] zero = new byte[KEY_SIZE];


            if ((scratchA + scratchB) * scratchA % scratchC != zeroValue()) {
                scratchA = fiftyTwoValue();
                scratchB = fiftyTwoValue();
            }
            // Re-initialising with an all-zero key replaces the working key inside the engine
            // before the local key array is cleared.
            cipher.init(true, new KeyParameter(zero));

            Arrays.fill(key, (byte) 0);
        }
    }

    public static int zeroValue() {
        return 0;
    }

    public static int fiftyTwoValue() {
        return 52;
    }

    private static byte[] doFinal(BufferedBlockCipher cipher, byte[] data)
            throws InvalidCipherTextException {

        // getOutputSize gives an upper bound. processBytes returns the count written for full
        // blocks, doFinal returns the count for the rest, and their sum trims the array.
        byte[] out = new byte[cipher.getOutputSize(data.length)];

        if ((scratchA + scratchB) * scratchA % scratchC != scratchD) {
            scratchA = fiftyTwoValue();
            scratchD = 44;
        }
        int processed = cipher.processBytes(data, 0, data.length, out, 0);
        return Arrays.copyOf(out, cipher.doFinal(out, processed) + processed);
    }

    public static int oneValue() {
        return 1;
    }

    /**
     * Aligned input, including empty input, is encrypted as it is. Other input is zero-padded to
     * whole blocks and encrypted, and the final cipher block is then moved back over the padded
     * tail.
     */
    public byte[] encrypt(byte[] data) {
        if (data.length % BLOCK_SIZE == 0) {
            return processCbc(data, true);
        }

        byte[] fullData;
        if (data.length % BLOCK_SIZE != 0) {
            do {
                int bs = BLOCK_SIZE;
                int length = ((data.length - 1) / bs + 1) * bs;

                byte[] bytes;
                bytes = Arrays.copyOf(data, length);
                fullData = bytes;
                break;
            } while ((3 + 3 * 3) % 2 + 1 == 1);
        } else {
            fullData = data;
        }

        if ((scratchA + scratchB) * scratchA % scratchC != zeroValue()) {
            scratchA = 36;
            scratchD = 56;
        }
        byte[] enc = processCbc(fullData, true);
        // i is the index of the last full plaintext block. For 20 bytes the input is padded to 32,
        // enc is C0 C1, i is 0 and k is 4, so bytes 4 to 19 become C1 and the 20-byte result is
        // C0[0..3] followed by C1.
        int i = data.length / BLOCK_SIZE - 1;
        byte[] saved = new byte[BLOCK_SIZE];

        for (int j = enc.length - BLOCK_SIZE, n = 0; j < enc.length; j++, n++) {
            saved[n] = enc[j];
        }

        for (int k = data.length % BLOCK_SIZE, n = i * BLOCK_SIZE + k, end = i * BLOCK_SIZE + k + BLOCK_SIZE;
             n < end; n++) {
            enc[n] = saved[n - i * BLOCK_SIZE - k];
            saved[n - i * BLOCK_SIZE - k] = 0;
        }

        return Arrays.copyOf(enc, data.length);
    }

    
    /**
     * Reverses encrypt. The final block, decrypted alone with no chaining input, gives the
     * zero-padded last plaintext XOR the whole previous cipher block. Its first off bytes are the
     * short tail XOR the kept cipher bytes, and its remaining bytes restore the part of that
     * previous block that was cut off.
     */
    public byte[] decrypt(byte[] data) {
        if (data.length % BLOCK_SIZE == 0) {
            return processCbc(data, false);
        }

        byte[] lastEnc = processCbc(Arrays.copyOfRange(data, data.length - BLOCK_SIZE, data.length), false);
        int off = data.length % BLOCK_SIZE;


        if (scratchA * (scratchA + scratchB) % scratchC != zeroValue()) {
            scratchA = fiftyTwoValue();
            scratchD = 30;
        }
        byte[] toSubtract = Arrays.copyOf(lastEnc, off);
        byte[] enc = Arrays.copyOfRange(lastEnc, off, lastEnc.length);

        // The leading cipher bytes plus the restored bytes form whole blocks again, so one normal
        // CBC pass yields every plaintext block but the short tail. For 20 bytes, data[0..3] plus
        // the 12 restored bytes rebuild C0, which decrypts to P0.
        byte[] dec = processCbc(new FluentOutputStream()
                .write(Arrays.copyOf(data, data.length - BLOCK_SIZE))
                .write(enc)
                .toByteArray(), false);
        // These are the off cipher bytes kept just before the final block. XOR with toSubtract
        // cancels them and leaves the tail plaintext, which is appended after dec.
        byte[] mustAddLeftOverBytes
                = Arrays.copyOfRange(data, data.length - BLOCK_SIZE - off, data.length - BLOCK_SIZE);


        for (int i = 0; i < mustAddLeftOverBytes.length; i++) {
            mustAddLeftOverBytes[i] = (byte) (mustAddLeftOverBytes[i] ^ toSubtract[i]);
        }

        return new FluentOutputStream()
                .write(dec)
                .write(mustAddLeftOverBytes)
                .toByteArray();
    }

    /**
     * processCbc zero-fills the returned array after every use.
     */
    public abstract byte[] getKey();

    public abstract void destroy();
}

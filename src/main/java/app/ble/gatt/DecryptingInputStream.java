/*
 * Wraps an input stream so reads pass through a cipher, as CipherInputStream does. The only
 * overridden method, available(), first makes a chain of reflective static calls that read and
 * update the class-wide counter and state fields. It then returns the wrapped source stream's own
 * available count. Those fields are static and public, so every instance and any outside code
 * share and can change them, and a change affects the arithmetic in all later calls.
 */
package app.ble.gatt;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class DecryptingInputStream extends CipherInputStream {

    /**
     * Added to the first reflective result and used in the parity expressions; changing it changes
     * every check below.
     */
    public static int one = 1;
    /**
     * Divisor for all parity checks in available(); the even-product argument below holds only
     * while it stays 2.
     */
    public static int modulus = 2;

    /**
     * Compared against count times bits modulo the divisor, and overwritten by reflective results
     * or fixed values.
     */
    public static int state = 0;
    public static int counter = 34;

    public DecryptingInputStream(InputStream input, Cipher cipher) {

        // The cipher must already be initialised for decryption by the caller, as
        // CipherInputStream uses it as given.
        super(input, cipher);
    }

    @Override
    public int available() throws IOException {

        try {
            Method countMethod, bitsMethod, reload, checkMethod;
            Class countClass, bitsClass, counterClass, checkClass;
            int count, bits, filler, parity;
            InputStream source;

            countClass = Class.forName(StringDecoder.decryptStringIntern("",
                    (char) (CharKeySource.getKey() ^ 0xf5012959),
                    (char) (KeyMaskSource.getMask() ^ 0x9cbc946b)));
            countMethod = countClass.getMethod(StringDecoder.decryptStringIntern("",
                    (char) (KeySaltSource.getSalt() ^ 0xeaac6f8),
                    (char) (KeySeedSource.getSeed() ^ 0x55f0d5a3)), new Class[]{});

            try {
                count = (int) countMethod.invoke(null, new Object[]{}) + one;
            } catch (InvocationTargetException failure) {
                // Unwraps the reflective wrapper so the invoked method's own exception propagates,
                // and the outer catch then rethrows it unchanged.
                throw failure.getCause();
            }

            bitsClass = Class.forName(StringDecoder.decryptStringIntern("",
                    (char) (KeySeedSource.getSeed() ^ 0x55f0d5a1),
                    (char) (CharKeySource.getKey() ^ 0xf5012991)));
            bitsMethod = bitsClass.getMethod(StringDecoder.decryptStringIntern("",
                    (char) (KeyMaskSource.getMask() ^ 0x9cbc9432),
                    (char) (CharKeySource.getKey() ^ 0xf501299a)), new Class[]{});

            try {
                bits = (int) bitsMethod.invoke(null, new Object[]{});
            } catch (InvocationTargetException failure) {
                throw failure.getCause();
            }

            // With modulus 2, counter times counter plus one is a product of consecutive integers,
            // so it is even even after int overflow, and the remainder is 0, selecting case 0.
            switch (counter * (counter + one) % modulus) {
                case 0:
                    break;
                default:
                    filler = 1 + 2;
                    counterClass = Class.forName(StringDecoder.decryptStringIntern("",
                            (char) (KeySaltSource.getSalt() ^ 0xeaac680),
                            (char) (KeyMaskSource.getMask() ^ 0x9cbc9468)));
                    reload = counterClass.getMethod(StringDecoder.decryptStringIntern("",
                            (char) (CharKeySource.getKey() ^ 0xf50129ac),
                            (char) (KeySaltSource.getSalt() ^ 0xeaac60c)), new Class[]{});

                    try {
                        counter = (int) reload.invoke(null, new Object[]{});
                    } catch (InvocationTargetException failure) {
                        throw failure.getCause();
                    }

                    state = 76;
                    break;
            }

            // For example, with count 3, bits 5 and state 0, 15 % 2 is 1, so state is replaced by
            // a reflective result.
            if (count * bits % modulus != state) {
                filler = (-82 - 29) * -71;
                reload = Class.forName(StringDecoder.decryptStringIntern("",
                        (char) (KeyMaskSource.getMask() ^ 0x9cbc9465),
                        (char) (KeySaltSource.getSalt() ^ 0xeaac60b)))
                        .getMethod(StringDecoder.decryptStringInternThreeKeys("",
                        (char) (KeyMaskSource.getMask() ^ 0x9cbc9465),
                        (char) (KeySeedSource.getSeed() ^ 0x55f0d5b0),
                        (char) (KeySaltSource.getSalt() ^ 0xeaac60d)), new Class[]{});

                try {
                    state = (int) reload.invoke(null, new Object[]{});
                } catch (InvocationTargetException failure) {
                    throw failure.getCause();
                }
            }

            // The protected field from FilterInputStream, holding the stream given to the
            // constructor, not a decrypted view of it.
            source = this.in;
            // Evaluates to 0 while modulus is 2, by the same consecutive-product reasoning as the
            // switch.
            parity = (counter + one) * counter % modulus;

            checkClass = Class.forName(StringDecoder.decryptStringIntern("",
                    (char) (CharKeySource.getKey() ^ 0xf5012922),
                    (char) (KeySeedSource.getSeed() ^ 0x55f0d5a4)));
            checkMethod = checkClass.getMethod(StringDecoder.decryptStringInternThreeKeys("",
                    (char) (KeySeedSource.getSeed() ^ 0x55f0d54c),
                    (char) (KeySeedSource.getSeed() ^ 0x55f0d598),
                    (char) (CharKeySource.getKey() ^ 0xf5012996)), new Class[]{});

            try {
                // A mismatch sets counter to 60 and state to 83, changing the values later calls
                // start from.
                if (parity != (int) checkMethod.invoke(null, new Object[]{})) {
                    filler = 1 + 2;
                    counter = 60;
                    state = 83;
                }
            } catch (InvocationTargetException failure) {
                throw failure.getCause();
            }

            // Counts bytes waiting in the wrapped stream, not decrypted bytes buffered by this
            // stream.
            return source.available();
        } catch (Throwable thrown) {
            // Lets checked throwables from the reflective calls leave the method as they are,
            // without wrapping.
            throw rethrow(thrown);
        }
    }

    public static int twentySeven() {
        return 27;
    }

    public static int zero() {
        return 0;
    }

    // Rethrows any throwable without wrapping it, checked or not.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original object is thrown; the declared return
        // type lets callers write throw before the call.
        throw (T) thrown;
    }

}

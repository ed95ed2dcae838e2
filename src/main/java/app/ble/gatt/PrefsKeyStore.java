/*
 * Keeps a set of byte-array key chunks, plus an optional metadata blob, encrypted in
 * SharedPreferences through a ChunkedCipherStorage. save takes an Adler32 checksum of the chunks
 * and, when it differs from the last one seen, calls persistState. persistState encrypts the
 * chunks, re-encrypts any stored metadata under a fresh alias, commits everything in one edit and
 * reports two durations to the events listener. load decrypts both payloads back into a
 * ChunkBuffer, restores the remembered checksum and reports a sequence difference. reset wipes the
 * preferences, the remembered checksum and the cipher's keys. Preference key names are built at
 * runtime by StringDecoder, and several static no-argument methods are found and called by
 * reflection.
 */
package app.ble.gatt;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps key chunks and their metadata in SharedPreferences, encrypted through the cipher engine.
 */
public class PrefsKeyStore implements SecureElementStore {

    /**
     * Listener that gets a StorageTiming from persistState and a SequenceNumber from load, both
     * through onError.
     */
    private final ConnectionEvents events;
    private final ChunkedCipherStorage cipher;
    private final SharedPreferences preferences;
    private static final Logger logger;

    /**
     * One Adler32 instance shared by every PrefsKeyStore and every caller of checksumOf; each
     * checksumOf call resets it before use.
     */
    private static final Checksum checksum;
    /**
     * Checksum of the chunks last saved or loaded. It is 0 before any load or save and again after
     * reset, so the first save after either one writes unless the new checksum is also 0.
     */
    private long lastChecksum = 0;

    /**
     * Public mutable statics that the branch guards in the methods below read and rewrite.
     */
    public static int phase = 45, expectedPhase = 0, phaseStep = 1, phaseModulus = 2;

    static {
        phase = 86;
        try {
            logger = LoggerFactory.getLogger(PrefsKeyStore.class);
        } catch (Exception e) {
            throw e;
        }
        try {
            checksum = new Adler32();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Keeps the three collaborators exactly as given, with no null checks, so a null argument only
     * fails later inside load, save or reset.
     */
    public PrefsKeyStore(ChunkedCipherStorage cipher,
                         SharedPreferences preferences,
                         ConnectionEvents events) {

        this.cipher = cipher;
        this.preferences = preferences;
        this.events = events;
    }

    /**
     * Static, so it works only on the preferences, cipher and listener passed in and never reads
     * or writes lastChecksum; save updates that field after this returns. It returns the result of
     * the single commit.
     */
    public static boolean persistState(
        byte[][] chunks,
        long checksumValue,
        SharedPreferences preferences,
        ChunkedCipherStorage storage,
        ConnectionEvents events
    ) {
        try {
            // The current alias is read first because it is needed to decrypt the existing
            // metadata, and it appears in the error message if re-encryption fails.
            String alias = preferences.getString(StringDecoder.decodeTriple("",
                (char)(CharKeySource.code() ^ 0xf5012904),
                (char)(CharKeySource.code() ^ 0xf5012982),
                (char)(CharCodeD.code() ^ 0x55f0d5a4)), null);
            // Class and method names of these static calls are resolved at runtime.
            Method baseMethod = Class.forName(StringDecoder.decodeTriple("",
                (char)(ConstantsC.code() ^ 0x9cbc94a5),
                (char)(CharCodeA.code() ^ 0xeaac6ff),
                (char)(CharCodeA.code() ^ 0xeaac609)))
                .getMethod(StringDecoder.decodePair("",
                (char)(CharCodeA.code() ^ 0xeaac677),
                (char)(ConstantsC.code() ^ 0x9cbc946c)));
            long encryptStart;
            try {
                // Invoking through Method wraps any exception in InvocationTargetException;
                // rethrowing the cause lets callers see the invoked method's own exception.
                encryptStart = (Long) baseMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            byte[] existingMeta = null;
            String meta = preferences.getString(StringDecoder.decodePair("",
                (char)(CharKeySource.code() ^ 0xf501293f),
                (char)(CharCodeD.code() ^ 0x55f0d5ab)), null);
            // Existing metadata is decrypted with the old alias before a new alias is resolved.
            // After the chunks move to newAlias, the metadata must be re-encrypted under that same
            // alias, which needs its plaintext.
            if (meta != null) {
                String chunkCipher = preferences.getString(StringDecoder.decodeTriple("",
                    (char)(CharKeySource.code() ^ 0xf50129f7),
                    (char)(CharKeySource.code() ^ 0xf5012901),
                    (char)(CharCodeD.code() ^ 0x55f0d5a3)), null);
                EncryptedPayload.Mode mode = EncryptedPayload.Mode.SECONDARY;
                EncryptedPayload metaPayload = new EncryptedPayload(meta, mode, chunkCipher, mode, alias);
                existingMeta = storage.decryptPayload(metaPayload);
            }
            // The new alias names the key the chunks are encrypted with, and it is the alias
            // stored for the next load.
            String newAlias = storage.resolveAliasName(alias);
            EncryptedPayload encrypted = storage.encryptChunks(chunks, newAlias);
            Method sequenceMethod = Class.forName(StringDecoder.decodeTriple("",
                (char)(ConstantsC.code() ^ 0x9cbc941e),
                (char)(ConstantsC.code() ^ 0x9cbc9404),
                (char)(CharKeySource.code() ^ 0xf5012992)))
                .getMethod(StringDecoder.decodeTriple("",
                (char)(ConstantsC.code() ^ 0x9cbc94e8),
                (char)(CharKeySource.code() ^ 0xf5012912),
                (char)(ConstantsC.code() ^ 0x9cbc946d)));
            long encryptEnd;
            try {
                encryptEnd = (Long) sequenceMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }

            // The difference of the two reflected Long values is narrowed to int. For example,
            // 1000 and 1250 give 250. A gap beyond the int range would wrap.
            int encryptMillis = (int) (encryptEnd - encryptStart);
            // Chunk data, IV, alias, checksum and any re-encrypted metadata all go into one
            // editor, so a single commit writes them together.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(StringDecoder.decodePair("",
                (char)(CharKeySource.code() ^ 0xf5012929),
                (char)(CharKeySource.code() ^ 0xf501299b)), encrypted.getData(EncryptedPayload.Mode.PRIMARY));
            editor.putString(StringDecoder.decodePair("",
                (char)(ConstantsC.code() ^ 0x9cbc94e1),
                (char)(CharCodeA.code() ^ 0xeaac609)), encrypted.getIv(EncryptedPayload.Mode.PRIMARY));
            editor.putString(StringDecoder.decodePair("",
                (char)(CharCodeA.code() ^ 0xeaac6fa),
                (char)(CharCodeD.code() ^ 0x55f0d5a4)), newAlias);
            editor.putLong(StringDecoder.decodePair("",
                (char)(CharCodeA.code() ^ 0xeaac64a),
                (char)(CharCodeA.code() ^ 0xeaac60a)), checksumValue);
            // Metadata is written only when some was stored before. With none present, no metadata
            // keys are added.
            if (existingMeta != null) {
                try {
                    EncryptedPayload newMeta = storage.encryptWithAlias(existingMeta, newAlias);
                    editor.putString(StringDecoder.decodeTriple("",
                        (char)(ConstantsC.code() ^ 0x9cbc94fb),
                        (char)(ConstantsC.code() ^ 0x9cbc941c),
                        (char)(CharKeySource.code() ^ 0xf5012995)), newMeta.getInternalData());
                    editor.putString(StringDecoder.decodePair("",
                        (char)(CharKeySource.code() ^ 0xf50129c9),
                        (char)(ConstantsC.code() ^ 0x9cbc9464)), newMeta.getInternalIv());
                } catch (ApiException e) {
                    // ApiException from re-encryption is wrapped in an unchecked exception that
                    // names both the old and new alias. Nothing has been committed yet, so the
                    // stored state stays as it was.
                    throw new RuntimeException(StringDecoder.decodeTriple("",
                        (char)(CharKeySource.code() ^ 0xf50129c2),
                        (char)(CharKeySource.code() ^ 0xf5012926),
                        (char)(ConstantsC.code() ^ 0x9cbc946f)) + alias
                        + StringDecoder.decodeTriple("",
                        (char)(CharCodeD.code() ^ 0x55f0d5b3),
                        (char)(CharKeySource.code() ^ 0xf5012959),
                        (char)(ConstantsC.code() ^ 0x9cbc946a)) + newAlias, e);
                }
            }
            // commit writes synchronously and returns false if the write failed. That flag becomes
            // this method's return value.
            boolean committed = editor.commit();

            Method counterMethod = Class.forName(StringDecoder.decodeTriple("",
                (char)(ConstantsC.code() ^ 0x9cbc94ff),
                (char)(CharCodeA.code() ^ 0xeaac623),
                (char)(CharCodeA.code() ^ 0xeaac60a)))
                .getMethod(StringDecoder.decodeTriple("",
                (char)(CharCodeA.code() ^ 0xeaac6e9),
                (char)(CharKeySource.code() ^ 0xf50129cb),
                (char)(CharCodeD.code() ^ 0x55f0d5a5)));
            long commitEnd;
            try {
                commitEnd = (Long) counterMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Measured from encryptEnd, so this covers editor setup, metadata re-encryption and
            // the commit, but not the chunk encryption.
            int commitMillis = (int) (commitEnd - encryptEnd);
            StorageTiming bundle = new StorageTiming(encryptMillis, commitMillis);
            if ((phase + phaseStep) * phase % phaseModulus != expectedPhase) {
                phase = 27;
                expectedPhase = 28;
            }
            // The listener gets the timings only after the commit, and only when no earlier step
            // threw.
            events.onError(bundle);
            return committed;
        } catch (Throwable t) {
            // Every failure, checked or not, leaves this method unwrapped through sneakyThrow.
            throw sneakyThrow(t);
        }
    }

    /**
     * Stored keys count as present when one particular preference string is non-null. load returns
     * an empty ChunkBuffer when it is missing.
     */
    private boolean hasStoredKeys(SharedPreferences preferences) {
        if (preferences.getString(StringDecoder.decodePair("",
            (char)(CharCodeA.code() ^ 0xeaac6b0),
            (char)(ConstantsC.code() ^ 0x9cbc946b)), null) == null) {
            return false;
        }
        if ((phase + phaseStep) * phase % phaseModulus != getZero()) {
            phase = getSix();
            expectedPhase = 70;
        }
        return true;
    }

    /**
     * Resets the shared Adler32, then feeds each array whole in order. Because Adler32 runs over
     * the byte stream, chunks {1},{2} give the same value as the single chunk {1,2}. With no
     * arrays at all it returns the Adler32 of empty input, which is 1.
     */
    public static long checksumOf(byte[]... data) {
        if ((phase + phaseStep) * phase % phaseModulus != expectedPhase) {
            phase = getSix();
            expectedPhase = 69;
        }
        try {
            checksum.reset();
        } catch (Exception e) {
            throw e;
        }
        // A null element or a null varargs array throws NullPointerException here.
        for (byte[] chunk : data) {
            checksum.update(chunk, 0, chunk.length);
        }
        return checksum.getValue();
    }

    @Override
    public ChunkBuffer load() {
        try {
            byte[][] chunks = null;
            byte[] permissions = null;
            // This reflected call runs on every load, before the stored-key check, so it also runs
            // when nothing is stored.
            Method initMethod = Class.forName(StringDecoder.decodePair("",
                (char)(CharCodeD.code() ^ 0x55f0d533),
                (char)(CharKeySource.code() ^ 0xf5012992)))
                .getMethod(StringDecoder.decodeTriple("",
                (char)(CharCodeD.code() ^ 0x55f0d58c),
                (char)(CharCodeD.code() ^ 0x55f0d5d5),
                (char)(CharCodeA.code() ^ 0xeaac60a)));
            try {
                initMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (hasStoredKeys(preferences)) {
                Method currentMethod = Class.forName(StringDecoder.decodeTriple("",
                    (char)(CharKeySource.code() ^ 0xf5012979),
                    (char)(CharCodeA.code() ^ 0xeaac6c4),
                    (char)(ConstantsC.code() ^ 0x9cbc946c)))
                    .getMethod(StringDecoder.decodePair("",
                    (char)(CharCodeD.code() ^ 0x55f0d5b9),
                    (char)(CharCodeD.code() ^ 0x55f0d5ab)));
                long currentSeq;
                try {
                    currentSeq = (Long) currentMethod.invoke(null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                String alias = preferences.getString(StringDecoder.decodeTriple("",
                    (char)(CharCodeA.code() ^ 0xeaac6d9),
                    (char)(CharKeySource.code() ^ 0xf5012951),
                    (char)(CharCodeD.code() ^ 0x55f0d5a5)), null);
                // Restoring the stored checksum, or 0 if absent, means a save of unchanged chunks
                // right after load returns false without writing.
                lastChecksum = preferences.getLong(StringDecoder.decodePair("",
                    (char)(CharCodeD.code() ^ 0x55f0d53d),
                    (char)(CharCodeA.code() ^ 0xeaac60f)), 0);
                EncryptedPayload chunkPayload = new EncryptedPayload(
                    preferences.getString(StringDecoder.decodeTriple("",
                        (char)(ConstantsC.code() ^ 0x9cbc9472),
                        (char)(CharKeySource.code() ^ 0xf5012956),
                        (char)(CharKeySource.code() ^ 0xf5012995)), null),
                    EncryptedPayload.Mode.PRIMARY,
                    preferences.getString(StringDecoder.decodePair("",
                        (char)(ConstantsC.code() ^ 0x9cbc94c9),
                        (char)(ConstantsC.code() ^ 0x9cbc9464)), null),
                    EncryptedPayload.Mode.PRIMARY,
                    alias
                );
                // Chunks are decrypted with the PRIMARY-mode data and IV under the stored alias.
                chunks = cipher.readChunks(chunkPayload);
                Method updatedMethod = Class.forName(StringDecoder.decodePair("",
                    (char)(CharCodeD.code() ^ 0x55f0d575),
                    (char)(CharCodeA.code() ^ 0xeaac60b)))
                    .getMethod(StringDecoder.decodePair("",
                    (char)(CharCodeA.code() ^ 0xeaac6fd),
                    (char)(CharCodeD.code() ^ 0x55f0d5a7)));
                long updatedSeq;
                try {
                    updatedSeq = (Long) updatedMethod.invoke(null);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }

                // The difference between the reflected values taken before and after chunk
                // decryption is sent, cast to int, as a SequenceNumber.
                long delta = updatedSeq - currentSeq;
                int i = phase;
                switch (i * (i + phaseStep) % phaseModulus) {
                    case 0:
                        break;
                    default:
                        phase = 0;
                        expectedPhase = 49;
                        break;
                }
                events.onError(new SequenceNumber((int) delta));

                // This local shadows the field but refers to the same SharedPreferences object.
                SharedPreferences preferences = this.preferences;

                while (true) {
                    // (3 + 9) % 2 + 1 = 12 % 2 + 1 = 1, so the if body runs on the first pass and
                    // returns. The loop never repeats.
                    int flowToken = (3 + 3 * 3) % 2 + 1;
                    if (flowToken == 1 || flowToken == 1) {
                        String metaIv = preferences.getString(StringDecoder.decodePair("",
                            (char)(CharCodeA.code() ^ 0xeaac6c1),
                            (char)(ConstantsC.code() ^ 0x9cbc946d)), null);
                        String metaData = preferences.getString(StringDecoder.decodePair("",
                            (char)(CharCodeA.code() ^ 0xeaac69e),
                            (char)(ConstantsC.code() ^ 0x9cbc946d)), null);
                        // Metadata is optional. Without a stored IV, permissions stays null and
                        // the buffer holds only the chunks.
                        if (metaIv != null) {
                            EncryptedPayload metaPayload = new EncryptedPayload(
                                    metaIv,
                                    EncryptedPayload.Mode.SECONDARY,
                                    metaData,
                                    EncryptedPayload.Mode.SECONDARY,
                                    alias
                            );
                            permissions = cipher.decryptPayload(metaPayload);
                        }
                        return new ChunkBuffer(chunks, permissions);
                    }
                }
            }
            // Reached only when hasStoredKeys is false, so both parts of the buffer are null.
            return new ChunkBuffer(null, null);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean save(byte[][] chunks) {
        try {
            // Each probe always throws; its handler updates phase.
            try {
                String probe = null;
                probe.length();
            } catch (Exception e) {
                phase = getSix();
            }
            try {
                int[] place = new int[-1];
            } catch (Exception e) {
                phase = getSix();
            }
            try {
                int[] place = new int[-1];
            } catch (Exception e) {
                phase = 67;
            }
            Method checkMethod = Class.forName(StringDecoder.decodeTriple("",
                (char)(CharKeySource.code() ^ 0xf5012909),
                (char)(CharKeySource.code() ^ 0xf5012961),
                (char)(CharCodeA.code() ^ 0xeaac608)))
                .getMethod(StringDecoder.decodeTriple("",
                (char)(CharCodeA.code() ^ 0xeaac6fc),
                (char)(CharCodeD.code() ^ 0x55f0d53d),
                (char)(CharKeySource.code() ^ 0xf5012997)));
            try {
                checkMethod.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Identical content gives the same checksum, so save returns false and writes nothing.
            // Adler32 can collide, so different chunks with an equal checksum are also skipped.
            long checksumValue = checksumOf(chunks);
            if (lastChecksum == checksumValue) {
                return false;
            }
            // If persistState throws, lastChecksum keeps its old value, so the next save of the
            // same chunks tries again.
            persistState(chunks, checksumValue, preferences, cipher, events);

            // Set only after persistState returns; the commit flag it returns is not used here.
            lastChecksum = checksumValue;
            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public void reset() {
        // clear removes every key in this SharedPreferences file, not only the ones this class
        // writes.
        SharedPreferences.Editor editor = preferences.edit();
        editor = editor.clear();
        if ((phase + phaseStep) * phase % phaseModulus != expectedPhase) {
            phase = getSix();
            expectedPhase = getSix();
        }
        editor.commit();
        // Forgetting the checksum means the next save writes even if the chunks match the ones
        // cleared.
        lastChecksum = 0;
        KeyAliases cryptoContext = cipher;

L:
        while (true) {
            // 12 % 2 + 1 = 1, so case 1 breaks out of the labelled loop on the first pass.
            int flowToken = (3 + 3 * 3) % 2 + 1;
            switch (flowToken) {
                case 1:
                    break L;
                default:
                    continue;
            }
        }
        while (true) {
            // 4 * 5 % 2 = 0, so case 0 leaves the switch, and clearKeys runs once before the
            // method returns.
            int branchToken = (4 * (4 + 1) % 2);
            switch (branchToken) {
                case 0:
                    break;
                case 1:
                    continue;
                default:
                    switch (branchToken) {
                    }
            }
            // The cipher's keys are cleared after the preferences commit, so the stored payloads
            // are gone before the keys that decrypt them.
            cryptoContext.clearKeys();
            return;
        }
    }

    public static int getZero() {
        return 0;
    }

    public static int getSix() {
        return 6;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(t) so the
        // compiler treats that path as ending.
        throw (T) thrown;
    }
}

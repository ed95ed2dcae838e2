/*
 * Moves stored credentials from one ChunkedCipherStorage to another inside SharedPreferences.
 * storeCredentials reads an alias, a primary data string and its IV, decrypts the chunks with the
 * current engine and encrypts them with the new one, then writes the new data, IV and alias
 * through a single editor. If an internal-key entry exists, it is decrypted and re-encrypted the
 * same way in SECONDARY mode. The editor is committed once, and the current engine's keys are
 * cleared afterwards. Any failure is rethrown unchanged.
 */
package app.ble.gatt;

import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurePrefsStore {

    @SuppressWarnings("unused")
    private static final Logger log = LoggerFactory.getLogger(SecurePrefsStore.class);

    public static int guardSeedA = 69; public static int guardCheckA = 0; public static int guardStepA = 1; public static int guardModulusA = 2; public static int initialGuardSeed() { return 27; } 

    static {
        // With the starting values, (69 + 1) * 69 % 2 is 4830 % 2, which is 0 and equals
        // guardCheckA, so nothing is reassigned when the class loads.
        if (((SecurePrefsStore.guardSeedA + SecurePrefsStore.guardStepA) * SecurePrefsStore.guardSeedA % SecurePrefsStore.guardModulusA) != SecurePrefsStore.guardCheckA) { SecurePrefsStore.guardSeedA = SecurePrefsStore.initialGuardSeed(); SecurePrefsStore.guardCheckA = SecurePrefsStore.initialGuardSeed(); } 
    }

    /**
     * Only static members, so no instances are made.
     */
    private SecurePrefsStore() {
    }

    // Re-wraps the stored credentials from one engine with the other; returns the result of committing the editor.
    public static boolean storeCredentials(ChunkedCipherStorage currentStorage, ChunkedCipherStorage newStorage, SharedPreferences prefs) {
        try {
            // Fails early when either engine is null
            currentStorage.getClass().getSimpleName();
            newStorage.getClass().getSimpleName();

            // The alias stays null when its key is absent, and that null is handed to both the
            // payload and encryptChunks.
            String alias = prefs.getString(StringDecoder.decryptWithKey("", (char) (CharCodeD.seed() ^ 0x9cbc9456), (char) (CharCodeD.seed() ^ 0x9cbc944b), (char) (CharCodeB.seed() ^ 0xf5012991)), null);

            EncryptedPayload chunkPayload = new EncryptedPayload(
                    prefs.getString(StringDecoder.decryptWithKey("", (char) (CharCodeA.seed() ^ 0xeaac6d5), (char) (CharCodeD.seed() ^ 0x9cbc9456), (char) (CharCodeA.seed() ^ 0xeaac609)), null),
                    EncryptedPayload.Mode.PRIMARY,
                    prefs.getString(StringDecoder.decryptWithShortKey("", (char) (CharCodeD.seed() ^ 0x9cbc9403), (char) (CharCodeD.seed() ^ 0x9cbc946d)), null),
                    EncryptedPayload.Mode.PRIMARY,
                    alias
            );

            // Unwrap with the current engine, then wrap again with the new one
            byte[][] plaintext = currentStorage.readChunks(chunkPayload);
            EncryptedPayload wrapped = newStorage.encryptChunks(plaintext, alias);

            // Nothing below reaches storage until the commit, so an exception part way through
            // leaves the stored entries unchanged.
            SharedPreferences.Editor edit = prefs.edit();

            String wrappedData = wrapped.getData(EncryptedPayload.Mode.PRIMARY);
            edit.putString(StringDecoder.decryptWithShortKey("", (char) (CharCodeB.seed() ^ 0xf5012971), (char) (CharCodeA.seed() ^ 0xeaac60f)), wrappedData);

            String wrappedIv = wrapped.getIv(EncryptedPayload.Mode.PRIMARY);
            edit.putString(StringDecoder.decryptWithKey("", (char) (CharCodeC.seed() ^ 0x55f0d510), (char) (CharCodeD.seed() ^ 0x9cbc9410), (char) (CharCodeD.seed() ^ 0x9cbc946f)), wrappedIv);

            // The alias is taken from the newly wrapped payload rather than from the value read
            // above.
            String wrappedAlias = wrapped.getAlias();
            edit.putString(StringDecoder.decryptWithShortKey("", (char) (CharCodeD.seed() ^ 0x9cbc9422), (char) (CharCodeB.seed() ^ 0xf5012991)), wrappedAlias);

            String internalKeyName = StringDecoder.decryptWithKey("", (char) (CharCodeD.seed() ^ 0x9cbc941a), (char) (CharCodeC.seed() ^ 0x55f0d57f), (char) (CharCodeB.seed() ^ 0xf5012997));
            // This is the same check as at class load and runs on every call; with the fields
            // unchanged it evaluates to 0 and makes no change. After a reset to 27, (28 * 27) % 2
            // is 0, not 27, so each call would keep reassigning 27.
            if (((SecurePrefsStore.guardSeedA + SecurePrefsStore.guardStepA) * SecurePrefsStore.guardSeedA % SecurePrefsStore.guardModulusA) != SecurePrefsStore.guardCheckA) { SecurePrefsStore.guardSeedA = SecurePrefsStore.initialGuardSeed(); SecurePrefsStore.guardCheckA = SecurePrefsStore.initialGuardSeed(); } 

            // Re-wrap the internal key params as well, if they are stored
            String storedInternalData = prefs.getString(internalKeyName, null);
            // When this entry is missing, only the primary data, IV and alias are rewritten.
            if(storedInternalData != null) {
                EncryptedPayload internalPayload = new EncryptedPayload(
                        storedInternalData,
                        EncryptedPayload.Mode.SECONDARY,
                        prefs.getString(StringDecoder.decryptWithKey("", (char) (CharCodeA.seed() ^ 0xeaac636), (char) (CharCodeC.seed() ^ 0x55f0d53a), (char) (CharCodeB.seed() ^ 0xf5012990)), null),
                        EncryptedPayload.Mode.SECONDARY,
                        alias
                );
                
                // This entry uses decryptPayload and encryptWithAlias instead of the chunked read
                // and write used for the primary data.
                EncryptedPayload wrappedInternal = newStorage.encryptWithAlias(currentStorage.decryptPayload(internalPayload), alias);
                
                String internalData = wrappedInternal.getInternalData();
                edit.putString(StringDecoder.decryptWithShortKey("", (char) (CharCodeD.seed() ^ 0x9cbc94ea), (char) (CharCodeB.seed() ^ 0xf5012993)), internalData);
                String internalIv = wrappedInternal.getInternalIv();
                edit.putString(StringDecoder.decryptWithKey("", (char) (CharCodeC.seed() ^ 0x55f0d554), (char) (CharCodeD.seed() ^ 0x9cbc94c9), (char) (CharCodeD.seed() ^ 0x9cbc9469)), internalIv);
            }

            // commit writes synchronously and returns false on failure, yet clearKeys still runs,
            // so callers must check the returned flag.
            boolean ok = edit.commit();
            currentStorage.clearKeys();
            return ok;
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally, and its return type only lets this throw
            // statement compile.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked at run time, so checked throwables pass out
        // without a throws clause.
        throw (T) thrown;
    }
}

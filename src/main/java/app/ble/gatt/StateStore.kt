/*
 * Runs as a MigrationStep that reads a private SharedPreferences file to decide whether stored
 * credentials must be moved, and if so hands two cipher storages plus those preferences to
 * SecurePrefsStore.storeCredentials. migrate opens the preferences once through getPrefs and
 * passes that same instance to needsMigration, createKeystoreCipherStorage and storeCredentials,
 * so all three work on one file. The outcome maps to NOT_NEEDED, MIGRATED or FAILED.
 */
package app.ble.gatt

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/** Credential storage facade. */
class StateStore(private val context: Context) : MigrationStep {
    private val logger: Logger = LoggerFactory.getLogger(StateStore::class.java)

    /**
     * Calculates SharedPreferences.
     * @param context is a Context.
     * @return shared preferences.
     */
    private fun getPrefs(context: Context): SharedPreferences {
        // The preferences file name is decoded at runtime from character keys, and MODE_PRIVATE
        // restricts the file to this app.
        return context.getSharedPreferences(
            StringDecoder.decryptWithKey(
                "",
                (ConstantsC.value().xor(-0x63436b22)).toChar(),
                (CharKeySource.value().xor(-0xafed619)).toChar(),
                (CharKeySource.value().xor(-0xafed66d)).toChar()
            ),
            Context.MODE_PRIVATE
        )
    }

    /**
     * Checks if migration is needed.
     * @param preferences preferences.
     * @return migration flag.
     */
    private fun needsMigration(preferences: SharedPreferences): Boolean {
        // Below API 23 this returns false without reading anything; otherwise it is true only when
        // the first decoded key has a value and the second decoded key is absent, so a present
        // first key with a present second key gives false.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) false else preferences.getString(
            StringDecoder.decryptStringIntern(
                "",
                (CharCodeD.value().xor(0x55f0d5ae)).toChar(),
                (CharKeySource.value().xor(-0xafed66c)).toChar()
            ), null
        ) != null && preferences.getString(
            StringDecoder.decryptWithKey(
                "",
                (CharCodeA.value().xor(0xeaac644.toInt())).toChar(),
                (CharKeySource.value().xor(-0xafed669)).toChar(),
                (CharCodeD.value().xor(0x55f0d5a7)).toChar()
            ), null
        ) == null
    }

    /**
     * Creates the chunked cipher storage.
     * @return storage.
     */
    fun createChunkedStorage(): ChunkedCipherStorage {
        // Each call builds a new AesKeyCipherStorage over a new KeyStorage bound to the stored
        // context.
        return AesKeyCipherStorage(KeyStorage(this.context))
    }

    /**
     * Creates CipherStorage.
     * @param preferences preferences.
     * @return storage.
     */
    fun createKeystoreCipherStorage(preferences: SharedPreferences): ChunkedCipherStorage {
        // Wraps the given preferences; migrate supplies the same instance it checked and later
        // passes to storeCredentials.
        return KeystoreCipherStorage(preferences)
    }

    /**
     * Performs credential migration if needed.
     * @return migration result.
     */
    override fun migrate(): MigrationStep.MigrationResult {
        val preferences = this.getPrefs(this.context)
        // Skips storeCredentials entirely when no migration is needed; otherwise a true result
        // from storeCredentials maps to MIGRATED and false maps to FAILED.
        return if (!this.needsMigration(preferences)) MigrationStep.MigrationResult.NOT_NEEDED else if (
            SecurePrefsStore.storeCredentials(
                this.createChunkedStorage(),
                this.createKeystoreCipherStorage(preferences),
                preferences
            )
        ) MigrationStep.MigrationResult.MIGRATED else MigrationStep.MigrationResult.FAILED
    }
}

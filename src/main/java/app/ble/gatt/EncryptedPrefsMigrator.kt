/*
 * Moves up to three string entries from a private plain SharedPreferences file into an
 * EncryptedSharedPreferences file and reports whether the move happened, was not needed, or
 * failed. migrate hands off to migrateInternal, which first checks the plain file for any of three
 * string keys, then opens the encrypted file and stages a copy and a removal for each entry found.
 * The encrypted editor is committed first, and the plain file's removals are committed only after
 * that succeeds. Security and I/O errors also go to the ConnectionEvents listener as a
 * MigrationFailure.
 */
package app.ble.gatt

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.ble.gatt.MigrationStep.MigrationResult
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.security.GeneralSecurityException

class EncryptedPrefsMigrator(
  private val context: Context,
  private val errorListener: ConnectionEvents
) : MigrationStep {

  /**
   * commit is used instead of apply so that its boolean result can decide the outcome and the
   * order of the two writes.
   */
  @SuppressLint("ApplySharedPref")
  private fun migrateInternal(): MigrationResult {
    val legacyPrefs = getLegacyPrefs(context)
    // Returning here means no master key or encrypted file is created when there is nothing to
    // move.
    if (!isMigrationNeeded(legacyPrefs)) {
      return MigrationResult.NOT_NEEDED
    }
    try {
      val edit = createEncryptedPrefs(context).edit()
      val legacyEditor = legacyPrefs.edit()

      // Nothing is written yet: each moveEntry only stages work on the two editors. Keys that are
      // absent are skipped, so a file holding just one of the entries still migrates.
      moveEntry(
        StringDecoder.decryptWithKey(
          "",
          (CharKeySource.keyMask() xor 0xf50129c7.toInt()).toChar(),
          (CharCodeA.codeMask() xor 0xeaac690.toInt()).toChar(),
          (CharCodeA.codeMask() xor 0xeaac60f.toInt()).toChar()
        ),
        legacyPrefs,
        legacyEditor,
        edit
      )
      moveEntry(
        StringDecoder.decryptStringIntern
        (
          "",
          (ConstantsC.constantMask() xor 0x9cbc94a0.toInt()).toChar(),
          (ConstantsC.constantMask() xor 0x9cbc946f.toInt()).toChar()
        ),
        legacyPrefs,
        legacyEditor,
        edit
      )
      moveEntry(
        StringDecoder.decryptWithKey(
          "",
          (CharCodeD.charMask() xor 0x55f0d599.toInt()).toChar(),
          (CharCodeD.charMask() xor 0x55f0d59c.toInt()).toChar(),
          (CharKeySource.keyMask() xor 0xf5012993.toInt()).toChar()
        ),
        legacyPrefs,
        legacyEditor,
        edit
      )
      // If the encrypted write fails, legacyEditor is never committed, so its staged removals are
      // discarded and the values stay in the plain file.
      if (!edit.commit()) {
        return MigrationResult.FAILED
      }
      // Its return value is not checked, and MIGRATED is returned whatever it is.
      legacyEditor.commit()
      return MigrationResult.MIGRATED
    } catch (e: Exception) {
      // Only these two exception types reach the listener. Any other exception still yields
      // FAILED, but nothing is reported.
      if (e is GeneralSecurityException || e is IOException) {
        errorListener.onError(
          MigrationFailure(
            StringDecoder.decryptStringIntern
            (
              "",
              (CharKeySource.keyMask() xor 0xf50129d6.toInt()).toChar(),
              (ConstantsC.constantMask() xor 0x9cbc946c.toInt()).toChar()
            ),
            e
          )
        )
      }
      return MigrationResult.FAILED
    }
  }

  /**
   * Copies one string to the encrypted editor and stages its deletion from the plain one.
   * getString returns null for a missing key, so nothing happens then. A non-string value under
   * the key makes getString throw ClassCastException, which the caller turns into FAILED.
   */
  private fun moveEntry(
    key: String,
    legacyPrefs: SharedPreferences,
    legacyEditor: SharedPreferences.Editor,
    encryptedEditor: SharedPreferences.Editor
  ) {
    val string = legacyPrefs.getString(key, null)
    if (string != null) {
      encryptedEditor.putString(key, string)
      legacyEditor.remove(key)
    }
  }

  @Throws(ApiException::class)
  override fun migrate() = migrateInternal()

  /**
   * The master key uses AES256_GCM under the alias StringDecoder produces. Preference names are
   * encrypted with AES256_SIV, which is deterministic, so a key can still be looked up by name.
   * Values use AES256_GCM.
   */
  @Throws(GeneralSecurityException::class, IOException::class)
  fun createEncryptedPrefs(context: Context): SharedPreferences {
    val masterKey = MasterKey.Builder(
      context,
      StringDecoder.decryptStringIntern
      (
        "",
        (CharKeySource.keyMask() xor 0xf5012913.toInt()).toChar(),
        (CharCodeD.charMask() xor 0x55f0d5ab.toInt()).toChar()
      )
    )
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build()
    val keyEncryptionScheme = EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV
    val valueEncryptionScheme = EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    return EncryptedSharedPreferences.create(
      context,
      StringDecoder.decryptWithKey(
        "",
        (CharKeySource.keyMask() xor 0xf5012984.toInt()).toChar(),
        (CharCodeD.charMask() xor 0x55f0d5e6.toInt()).toChar(),
        (ConstantsC.constantMask() xor 0x9cbc946f.toInt()).toChar()
      ),
      masterKey,
      keyEncryptionScheme,
      valueEncryptionScheme
    )
  }

  /**
   * getSharedPreferences creates the file if it does not exist, so a fresh install gets an empty
   * file and isMigrationNeeded returns false.
   */
  private fun getLegacyPrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(
      StringDecoder.decryptStringIntern
      (
        "",
        (ConstantsC.constantMask() xor 0x9cbc942f.toInt()).toChar(),
        (CharCodeD.charMask() xor 0x55f0d5aa.toInt()).toChar()
      ),
      Context.MODE_PRIVATE
    )
  }

  private fun isMigrationNeeded(prefs: SharedPreferences): Boolean {
    // Below API 21 the method reports false, so no migration is attempted there.
    val legacyAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    if (!legacyAvailable) {
      return false
    }
    val firstEntry = prefs.getString(
      StringDecoder.decryptStringIntern
      (
        "",
        (CharKeySource.keyMask() xor 0xf5012937.toInt()).toChar(),
        (ConstantsC.constantMask() xor 0x9cbc9469.toInt()).toChar()
      ), null
    )
    val secondEntry = prefs.getString(
      StringDecoder.decryptStringIntern
      (
        "",
        (CharKeySource.keyMask() xor 0xf501292f.toInt()).toChar(),
        (CharKeySource.keyMask() xor 0xf5012996.toInt()).toChar()
      ), null
    )
    val thirdEntry = prefs.getString(
      StringDecoder.decryptStringIntern
      (
        "",
        (CharKeySource.keyMask() xor 0xf5012937.toInt()).toChar(),
        (CharCodeA.codeMask() xor 0xeaac60a.toInt()).toChar()
      ), null
    )
    // Any one of the three lookups being non-null is enough to start a migration.
    return firstEntry != null || secondEntry != null || thirdEntry != null
  }

  companion object {

    private val logger: Logger = LoggerFactory.getLogger(Companion::class.java)

    @JvmField
    val PREF_NAME_A = StringDecoder.decryptWithKey(
      "",
      (CharKeySource.keyMask() xor 0xf5012922.toInt()).toChar(),
      (ConstantsC.constantMask() xor 0x9cbc94dc.toInt()).toChar(),
      (ConstantsC.constantMask() xor 0x9cbc946f.toInt()).toChar()
    )
    @JvmField
    val PREF_NAME_B = StringDecoder.decryptWithKey(
      "",
      (CharKeySource.keyMask() xor 0xf5012918.toInt()).toChar(),
      (ConstantsC.constantMask() xor 0x9cbc9487.toInt()).toChar(),
      (ConstantsC.constantMask() xor 0x9cbc946f.toInt()).toChar()
    )
  }
}

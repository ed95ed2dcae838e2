/*
 * Moves encrypted data in one private SharedPreferences file from a legacy layout to a chunked
 * layout, as a MigrationStep. migrate checks a stored count, and migrateLegacy then runs a fixed
 * sequence: pick a ChunkedCipherStorage, decrypt the legacy blob, split it into a header chunk and
 * record chunks, re-encrypt and write them with an Adler-32 checksum, then remove the legacy keys.
 * A stage that fails returns FAILED and the later stages do not run. One storage instance both
 * decrypts the old values and encrypts the new ones, so both sides use the same key material.
 */
package app.ble.gatt

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.zip.Adler32
import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Primitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The context serves two purposes: opening the preferences file and building the KeyStorage used
 * by createStorage.
 */
class SharedPrefsAccessProvider(
    private val context: Context
) : MigrationStep {

    private val logger: Logger = LoggerFactory.getLogger(SharedPrefsAccessProvider::class.java)!!

    override fun migrate(): MigrationStep.MigrationResult {
        val prefs = getPrefs(context)
        // A missing count reads as 0, so a file that has never held legacy data, or holds a count
        // of zero or less, gives NOT_NEEDED without touching storage.
        return if (prefs.getInt(KEY_COUNT, 0) > 0) {
            migrateLegacy(prefs)
        } else {
            MigrationStep.MigrationResult.NOT_NEEDED
        }
    }

    /**
     * Legacy keys are removed only after the new values were committed, so a failed write leaves
     * the old data in place for a later attempt.
     */
    private fun migrateLegacy(prefs: SharedPreferences): MigrationStep.MigrationResult {
        val storage = chooseStorage(prefs)
        val blob = loadEncryptedBlob(prefs, storage)
            ?: return MigrationStep.MigrationResult.FAILED

        val chunks = splitChunks(blob)
        // The check is true only when splitChunks produced no chunk at all; otherwise the
        // migration goes on even if only the header chunk was read.
        if (Arrays.equals(arrayOf<ByteArray>(), chunks)) {
            return MigrationStep.MigrationResult.FAILED
        }

        if (!migrateChunks(chunks, prefs, storage)) {
            return MigrationStep.MigrationResult.FAILED
        }

        if (!clearLegacyKeys(prefs)) {
            return MigrationStep.MigrationResult.FAILED
        }

        return MigrationStep.MigrationResult.MIGRATED
    }

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Keystore-backed storage needs API 23 or later and a specific preference string to be
     * present; if either is missing, the AES key storage is used instead.
     */
    private fun chooseStorage(prefs: SharedPreferences): ChunkedCipherStorage {
        val isAtLeastMarshmallow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        val hasKeystoreBackedData = prefs.getString(
            StringDecoder.decryptStringIntern(
                "",
                (FourthStringSeed.seed() xor 0x9cbc9443.toInt()).toChar(),
                (ThirdStringSeed.seed() xor 0xf5012996.toInt()).toChar()
            ),
            null
        ) != null

        return if (isAtLeastMarshmallow && hasKeystoreBackedData) {
            createKeystoreStorage(prefs)
        } else {
            createStorage()
        }
    }

    private fun loadEncryptedBlob(prefs: SharedPreferences, storage: ChunkedCipherStorage): ByteArray? {
        val data = prefs.getString(KEY_DATA, null)
        val iv = prefs.getString(KEY_IV, null)
        val fallback = prefs.getString(KEY_FALLBACK, null)

        // The first attempt uses the alias stored under KEY_FALLBACK, which may be null.
        val primary = tryDecrypt(data, storage, iv, fallback)
        if (primary != null) {
            return primary
        }

        // The candidate strings themselves are used as aliases, not as preference keys, and they
        // are tried in array order until one decrypts. If every attempt yields null, the caller
        // reports FAILED.
        return KEY_CANDIDATES.firstNotNullOfOrNull { key ->
            tryDecrypt(data, storage, iv, key)
        }
    }

    private fun tryDecrypt(
        data: String?,
        storage: ChunkedCipherStorage,
        iv: String?,
        alias: String?
    ): ByteArray? {
        // Only ApiException counts as a failed attempt and becomes null; any other throwable is
        // rethrown and leaves migrate.
        return runCatching {
            storage.decryptPayload(
                EncryptedPayload(
                    data,
                    EncryptedPayload.Mode.SECONDARY,
                    iv,
                    EncryptedPayload.Mode.SECONDARY,
                    alias
                )
            )
        }.getOrElse { error ->
            when (error) {
                is ApiException -> null
                else -> throw error
            }
        }
    }

    // The first chunk holds the fixed-size header, the following ones the ASN.1 application-tagged records.
    private fun splitChunks(blob: ByteArray): Array<ByteArray> {
        val parts = ArrayList<ByteArray>()
        try {
            // The header is copied into a zero-filled 512-byte buffer, so bytes 134 to 511 of the
            // first chunk are always zero. For a blob shorter than 134 bytes, copyOfRange pads the
            // missing header bytes with zeros.
            val fixed = ByteArray(CHUNK_SIZE)
            val header = Arrays.copyOfRange(blob, 0, HEADER_LENGTH)
            var idx = 0
            for (b in header) {
                fixed[idx++] = b
            }
            parts.add(fixed)

            // For a blob shorter than HEADER_LENGTH this throws, and the outer catch returns only
            // the header chunk.
            val remaining = Arrays.copyOfRange(blob, HEADER_LENGTH, blob.size)
            val input = ASN1InputStream(remaining)
            try {
                var entry: ASN1Primitive? = input.readObject()
                // Reading stops at the end of input or at the first object that is not
                // application-specific with first encoded byte 0x61.
                while (entry != null && entry is ASN1ApplicationSpecific && entry.encoded[0] == 0x61.toByte()) {
                    // Each record is rebuilt as 0x61, a length written by writeLength(size, 2),
                    // and the contents, then copied into a zero-filled 32767-byte buffer. For
                    // example, a 134-byte header followed by two records gives three chunks of
                    // 512, 32767 and 32767 bytes. A re-encoded record longer than the buffer
                    // throws an index exception, which the outer catch handles while keeping the
                    // earlier chunks.
                    val chunk = ByteArray(BUFFER_SIZE)
                    val out = FluentOutputStream()
                    val contents = (entry as ASN1ApplicationSpecific).contents
                    out.write(0x61.toByte())
                    out.writeLength(contents.size, 2)
                    out.write(contents)
                    val temp = out.toByteArray()
                    var i = 0
                    while (i < temp.size) {
                        chunk[i] = temp[i]
                        i++
                    }
                    parts.add(chunk)
                    entry = input.readObject()
                }
            } catch (e: IOException) {
                // Unreadable records end the list; the chunks read so far are kept.
            }
        } catch (e: Exception) {
            // Malformed input yields the chunks collected so far.
        }
        return parts.toTypedArray()
    }

    private fun migrateChunks(chunks: Array<ByteArray>, prefs: SharedPreferences, storage: ChunkedCipherStorage): Boolean {
        // The checksum covers the padded chunks in order, so it depends on the zero fill and on
        // the number of chunks.
        val checksum = checksum(chunks)
        val fallbackAlias = prefs.getString(
            StringDecoder.decryptStringIntern(
                "",
                (FirstStringSeed.seed() xor 0x55f0d52d).toChar(),
                (FirstStringSeed.seed() xor 0x55f0d5a6).toChar()
            ),
            null
        )
        var previous: ByteArray? = null
        val previousData = prefs.getString(
            StringDecoder.decryptStringIntern(
                "",
                (FirstStringSeed.seed() xor 0x55f0d581).toChar(),
                (FirstStringSeed.seed() xor 0x55f0d5a2).toChar()
            ),
            null
        )
        if (previousData != null) {
            val previousIv = prefs.getString(
                StringDecoder.decryptWithKey(
                    "",
                    (FourthStringSeed.seed() xor 0x9cbc9408.toInt()).toChar(),
                    (ThirdStringSeed.seed() xor 0xf501290a.toInt()).toChar(),
                    (SecondStringSeed.seed() xor 0xeaac60e).toChar()
                ),
                null
            )
            // Unlike tryDecrypt, this decryption is not wrapped, so any exception it throws leaves
            // migrate.
            previous = storage.decryptPayload(
                EncryptedPayload(
                    previousData,
                    EncryptedPayload.Mode.SECONDARY,
                    previousIv,
                    EncryptedPayload.Mode.SECONDARY,
                    fallbackAlias
                )
            )
        }
        // The new alias is derived by the storage from the stored alias, and every chunk is
        // encrypted under it.
        val newAlias = storage.resolveAliasName(fallbackAlias)
        val encrypted = storage.encryptChunks(chunks, newAlias)
        // All values are staged on one editor and are written only by the final commit. Its
        // boolean result is the result of this method.
        val editor = prefs.edit()
        editor.putString(
            StringDecoder.decryptStringIntern(
                "",
                (SecondStringSeed.seed() xor 0xeaac6ca).toChar(),
                (FourthStringSeed.seed() xor 0x9cbc946a.toInt()).toChar()
            ),
            encrypted.getData(EncryptedPayload.Mode.PRIMARY)
        )
        editor.putString(
            StringDecoder.decryptWithKey(
                "",
                (FirstStringSeed.seed() xor 0x55f0d5de).toChar(),
                (FourthStringSeed.seed() xor 0x9cbc9496.toInt()).toChar(),
                (FourthStringSeed.seed() xor 0x9cbc946a.toInt()).toChar()
            ),
            encrypted.getIv(EncryptedPayload.Mode.PRIMARY)
        )
        editor.putString(
            StringDecoder.decryptWithKey(
                "",
                (FourthStringSeed.seed() xor 0x9cbc949b.toInt()).toChar(),
                (SecondStringSeed.seed() xor 0xeaac610).toChar(),
                (SecondStringSeed.seed() xor 0xeaac60c).toChar()
            ),
            newAlias
        )
        editor.putLong(
            StringDecoder.decryptWithKey(
                "",
                (SecondStringSeed.seed() xor 0xeaac6a5).toChar(),
                (SecondStringSeed.seed() xor 0xeaac65c).toChar(),
                (ThirdStringSeed.seed() xor 0xf5012990.toInt()).toChar()
            ),
            checksum
        )
        // The earlier value is re-encrypted under the new alias, so it is stored with the same key
        // as the new chunks.
        if (previous != null) {
            val newEncrypted = storage.encryptWithAlias(previous, newAlias)
            editor.putString(
                StringDecoder.decryptStringIntern(
                    "",
                    (SecondStringSeed.seed() xor 0xeaac645).toChar(),
                    (FourthStringSeed.seed() xor 0x9cbc946c.toInt()).toChar()
                ),
                newEncrypted.internalData
            )
            editor.putString(
                StringDecoder.decryptWithKey(
                    "",
                    (SecondStringSeed.seed() xor 0xeaac6da).toChar(),
                    (ThirdStringSeed.seed() xor 0xf501291d.toInt()).toChar(),
                    (SecondStringSeed.seed() xor 0xeaac60e).toChar()
                ),
                newEncrypted.internalIv
            )
        }
        return editor.commit()
    }

    /**
     * Removing KEY_COUNT is what makes the next migrate return NOT_NEEDED. KEY_FALLBACK and the
     * new keys are left in place.
     */
    private fun clearLegacyKeys(prefs: SharedPreferences): Boolean {
        return prefs.edit()
            .remove(KEY_DATA)
            .remove(KEY_IV)
            .remove(KEY_COUNT)
            .commit()
    }

    private fun checksum(chunks: Array<ByteArray>): Long {
        // Chunks are fed in array order, and the 32-bit Adler value is returned as a Long.
        val adler = Adler32()
        adler.reset()
        for (chunk in chunks) {
            adler.update(chunk, 0, chunk.size)
        }
        return adler.value
    }

    /**
     * This is the storage used when keystore storage is not selected. It draws its key from
     * KeyStorage built on the same context.
     */
    fun createStorage(): ChunkedCipherStorage = AesKeyCipherStorage(KeyStorage(context))

    fun createKeystoreStorage(prefs: SharedPreferences): ChunkedCipherStorage {
        // The keystore storage is built on the same preferences file that holds the migrated
        // values.
        return KeystoreCipherStorage(prefs)
    }

    companion object {
        /**
         * The file name and key strings are computed once, when the companion is initialised, from
         * StringDecoder and the seed objects.
         */
        private val PREFS_NAME = StringDecoder.decryptWithKey(
            "",
            (FourthStringSeed.seed() xor 0x9cbc9446.toInt()).toChar(),
            (ThirdStringSeed.seed() xor 0xf50129c0.toInt()).toChar(),
            (SecondStringSeed.seed() xor 0xeaac60a).toChar()
        )

        private val KEY_DATA = StringDecoder.decryptStringIntern(
            "",
            (FirstStringSeed.seed() xor 0x55f0d5b6).toChar(),
            (ThirdStringSeed.seed() xor 0xf5012994.toInt()).toChar()
        )

        private val KEY_IV = StringDecoder.decryptWithKey(
            "",
            (SecondStringSeed.seed() xor 0xeaac647).toChar(),
            (FirstStringSeed.seed() xor 0x55f0d54a).toChar(),
            (ThirdStringSeed.seed() xor 0xf5012991.toInt()).toChar()
        )

        private val KEY_COUNT = StringDecoder.decryptStringIntern(
            "",
            (SecondStringSeed.seed() xor 0xeaac64f).toChar(),
            (ThirdStringSeed.seed() xor 0xf5012991.toInt()).toChar()
        )

        private val KEY_FALLBACK = StringDecoder.decryptStringIntern(
            "",
            (SecondStringSeed.seed() xor 0xeaac6ec).toChar(),
            (SecondStringSeed.seed() xor 0xeaac603).toChar()
        )

        /**
         * These aliases are tried in this order, and only after the alias stored under
         * KEY_FALLBACK has failed.
         */
        private val KEY_CANDIDATES = arrayOf(
            StringDecoder.decryptWithKey(
                "",
                (SecondStringSeed.seed() xor 0xeaac634).toChar(),
                (FourthStringSeed.seed() xor 0x9cbc9455.toInt()).toChar(),
                (ThirdStringSeed.seed() xor 0xf5012996.toInt()).toChar()
            ),
            StringDecoder.decryptStringIntern(
                "",
                (ThirdStringSeed.seed() xor 0xf501296f.toInt()).toChar(),
                (FirstStringSeed.seed() xor 0x55f0d5a7).toChar()
            ),
            StringDecoder.decryptStringIntern(
                "",
                (FirstStringSeed.seed() xor 0x55f0d527).toChar(),
                (FourthStringSeed.seed() xor 0x9cbc9468.toInt()).toChar()
            )
        )

        /**
         * HEADER_LENGTH must not exceed CHUNK_SIZE, or the header copy loop writes past the first
         * chunk's buffer.
         */
        private const val CHUNK_SIZE = 512
        private const val BUFFER_SIZE = 32767
        private const val HEADER_LENGTH = 134
    }
}

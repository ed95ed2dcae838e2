/*
 * Keeps secrets encrypted with symmetric keys held in a KeyStore that is loaded once per process
 * and shared by all instances. encryptWithAlias maps the requested alias onto a KeyAliases.Alias
 * name, fetches or generates the key under that name, and returns ciphertext, IV and alias
 * together; decryptBytes reads the same three back. resolveAliasName moves to the next alias and
 * replaces its key, and clearKeys deletes the key of every alias and one preference entry. Bytes
 * pass through a CipherOutputStream in reads whose size is picked once per instance from
 * chunkRules.
 */
package app.ble.gatt

import android.annotation.TargetApi
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * KeyGenParameterSpec exists only from API 23; the annotation does not stop calls on older
 * releases, so callers must use this storage only there.
 */
@TargetApi(23)
open class KeystoreCipherStorage(
    private val preferences: SharedPreferences
) : ChunkedCipherStorage() {

    private val logger: Logger = LoggerFactory.getLogger(KeystoreCipherStorage::class.java)

    // Lookup table — entries are evaluated first-to-last, first match wins
    private val chunkRules: List<ProbeEntry> = listOf(
        ProbeEntry(
            function = { isLegacyDevice() },
            size = 2048
        )
    )

    /**
     * Takes the size of the first rule whose predicate returns true, else 16384, so a legacy
     * device gets 2048. It must stay declared after chunkRules: properties initialize in order,
     * and chunkRules would still be null here otherwise.
     */
    private val chunkSize: Int =
        chunkRules.firstOrNull { it.function() }?.size ?: 16384

    /**
     * Because keyStore lives in the companion, every instance shares it and sees the keys any
     * other instance made.
     */
    companion object KeyStoreHolder {
        private val keyAlias = StringDecoder
            .decryptStringIntern(
                "",
                (CharCodeA.code1() xor 0xeaac6ad).toChar(),
                (CharCodeA.code1() xor 0xeaac602).toChar()
            )

        private val transformation = StringDecoder
            .decryptStringIntern(
                "",
                (CharCodeD.code2() xor 0x55f0d55a).toChar(),
                (CharCodeD.code2() xor 0x55f0d5a7).toChar()
            )

        /**
         * Bit length that generateKey passes to setKeySize.
         */
        private const val keySize = 128

        /**
         * Created on first access under Kotlin's synchronized lazy; if createKeyStore throws,
         * nothing is cached and the next access tries again.
         */
        internal val keyStore: KeyStore by lazy { createKeyStore() }

        private fun createKeyStore(): KeyStore {
            return try {
                // load(null) initializes the store without an input stream; without it getKey,
                // containsAlias and deleteEntry throw KeyStoreException.
                KeyStore.getInstance(
                    StringDecoder
                        .decryptStringIntern(
                            "",
                            (CharCodeD.code2() xor 0x55f0d5f1).toChar(),
                            (CharCodeA.code1() xor 0xeaac602).toChar()
                        )
                ).apply { load(null) }
            } catch (e: Exception) {
                // Any failure here surfaces as DATA_STORAGE_DECRYPTION_FAILED, even on the
                // encryption path, where encryptWithAlias wraps it again as
                // DATA_STORAGE_ENCRYPTION_FAILED.
                throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
            }
        }
    }

    /**
     * One chunk-size rule: a predicate and the size used when it returns true.
     */
    data class ProbeEntry(val function: () -> Boolean, val size: Int)

    /**
     * True only below Android N, and only when the manufacturer or brand equals a fixed name built
     * by StringDecoder, ignoring case.
     */
    private fun isLegacyDevice(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val fields = listOf(Build.MANUFACTURER, Build.BRAND)
            for (field in fields) {
                if (field.equals(StringDecoder
                        .decryptStringIntern(
                            "",
                            (ConstantsC.code3() xor 0x9cbc9404.toInt()).toChar(),
                            (CharCodeD.code2() xor 0x55f0d5a1).toChar()
                        ), true)) return true
            }
        }
        return false
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun encrypt(
        plaintext: ByteArray,
        key: Key,
        keyAlias: String
    ): EncryptedPayload {
        try {
            // init gets no IV, so the cipher supplies one; it is read back after the data is
            // processed and stored in the payload, because decrypt must init with the same IV.
            val cipher = createCipher()
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val encrypted = transformBytes(cipher, plaintext)
            val iv = cipher.iv
            // The alias travels with the payload so decryptBytes can find the same key.
            return EncryptedPayload(encrypted, iv, keyAlias)
        } catch (e: InvalidKeyException) {
            val keyAlgo = key.algorithm
            val keyFormat = key.format
            // getEncoded may return null when the key material can't be exported; a fixed
            // StringDecoder string is then reported in place of the byte count.
            val keyLength = key.encoded?.size?.toString()
                ?: StringDecoder.decryptStringIntern(
                    "",
                    (CharCodeA.code1() xor 0xeaac644).toChar(),
                    (CharKeySource.code4() xor 0xf5012995.toInt()).toChar()
                )
            // The message names the alias, algorithm, format and encoded length, to show which key
            // the cipher refused.
            throw RuntimeException(
                StringDecoder
                    .decryptWithKey(
                        "",
                        (CharCodeD.code2() xor 0x55f0d518).toChar(),
                        (CharCodeD.code2() xor 0x55f0d5a1).toChar(),
                        (CharCodeD.code2() xor 0x55f0d5a3).toChar()
                    ) +
                        keyAlias +
                        StringDecoder.decryptStringIntern(
                            "",
                            (ConstantsC.code3() xor 0x9cbc9447.toInt()).toChar(),
                            (ConstantsC.code3() xor 0x9cbc9465.toInt()).toChar()
                        ) + keyAlgo +
                        StringDecoder
                            .decryptWithKey(
                                "",
                                (ConstantsC.code3() xor 0x9cbc94b5.toInt()).toChar(),
                                (CharKeySource.code4() xor 0xf50129b4.toInt()).toChar(),
                                (ConstantsC.code3() xor 0x9cbc9468.toInt()).toChar()
                            ) + keyFormat +
                        StringDecoder
                            .decryptStringIntern(
                                "",
                                (CharCodeA.code1() xor 0xeaac685).toChar(),
                                (CharCodeD.code2() xor 0x55f0d5a7).toChar()
                            ) +
                        StringDecoder
                            .decryptStringIntern(
                                "",
                                (CharCodeA.code1() xor 0xeaac620).toChar(),
                                (CharCodeD.code2() xor 0x55f0d5a3).toChar()
                            ) + keyLength,
                e
            )
        } catch (e: GeneralSecurityException) {
            // Other failures leave as RuntimeException, which encryptWithAlias turns into
            // DATA_STORAGE_ENCRYPTION_FAILED.
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun decrypt(
        ciphertext: ByteArray,
        key: Key,
        iv: ByteArray
    ): ByteArray {
        // Needs the key and IV that encrypt used; with a different key the cipher either fails,
        // reported as DATA_STORAGE_DECRYPTION_FAILED, or returns other bytes.
        try {
            val cipher = createCipher()
            val spec = IvParameterSpec(iv)
            cipher.init(Cipher.DECRYPT_MODE, key, spec)
            return transformBytes(cipher, ciphertext)
        } catch (e: GeneralSecurityException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: IOException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    /**
     * Copies input through the cipher; closing cipherStream runs the cipher's final step and
     * writes the last block, so the output is complete only after the close.
     */
    private fun transformBytes(cipher: Cipher, input: ByteArray): ByteArray {
        val inputStream = input.inputStream()
        val outputStream = ByteArrayOutputStream()
        val cipherStream = CipherOutputStream(outputStream, cipher)

        try {
            // copyTo reads at most chunkSize bytes at a time, so 5000 bytes with a chunk size of
            // 2048 go through in reads of 2048, 2048 and 904.
            inputStream.copyTo(cipherStream, chunkSize)
            inputStream.close()
            cipherStream.close()
        } catch (e: Throwable) {
            // Close the cipher stream on failure, ignoring close errors
            try {
                cipherStream.close()
            } catch (closeError: IOException) {
            }
            // The original error is rethrown, not any error from closing.
            throw e
        }
        return outputStream.toByteArray()
    }

    /**
     * Unknown or null aliases fall back to DEFAULT: "ROTATED" stays ROTATED, while null or "x"
     * becomes DEFAULT. Every exception, including an ApiException from the key store, is rewrapped
     * as DATA_STORAGE_ENCRYPTION_FAILED.
     */
    override fun encryptWithAlias(data: ByteArray, alias: String?): EncryptedPayload {
        return try {
            val resolvedAlias = KeyAliases.Alias.fromName(alias, KeyAliases.Alias.DEFAULT).name
            val key = getOrCreateKey(resolvedAlias)
            encrypt(data, key, resolvedAlias)
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        }
    }

    /**
     * A KeyStoreException counts as absent; an ApiException from creating the key store is not
     * caught here.
     */
    open fun containsKey(alias: String): Boolean {
        return try {
            keyStore.containsAlias(alias)
        } catch (e: KeyStoreException) {
            false
        }
    }

    /**
     * Uses the payload's alias as stored, without mapping it through Alias. ApiExceptions from
     * decrypt pass through unchanged, so their code is kept; anything else, such as getKey
     * failing, becomes DATA_STORAGE_DECRYPTION_FAILED.
     */
    override fun decryptBytes(payload: EncryptedPayload): ByteArray {
        try {
            val key = getOrCreateKey(payload.alias)
            return decrypt(payload.bytes, key, payload.iv)
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    /**
     * Deletes the key of each Alias value, then removes one preference entry; commit writes before
     * returning. Any failure becomes INTERNAL_ERROR.
     */
    override fun clearKeys() {
        try {
            for (alias in KeyAliases.Alias.values()) {
                deleteKey(alias.name)
            }
            preferences.edit()
                .remove(StringDecoder.decryptWithKey(
                    "",
                    (ConstantsC.code3() xor 0x9cbc94c0.toInt()).toChar(),
                    (ConstantsC.code3() xor 0x9cbc94e4.toInt()).toChar(),
                    (ConstantsC.code3() xor 0x9cbc946c.toInt()).toChar()
                ))
                .commit()
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    /**
     * Rotates to the alias after the given one: DEFAULT gives ROTATED, ROTATED gives DEFAULT, and
     * null or unknown names count as DEFAULT and so give ROTATED. The key under the new alias is
     * deleted and regenerated, so data encrypted earlier under that alias can no longer be
     * decrypted.
     */
    override fun resolveAliasName(alias: String?): String {
        return try {
            val resolved = KeyAliases.Alias.fromName(alias, KeyAliases.Alias.DEFAULT).next().name
            deleteKey(resolved)
            getOrCreateKey(resolved)
            resolved
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    override fun isEncryptionAvailable(): Boolean = false

    /**
     * getKey with a null password returns null for a missing alias; both that and a failed
     * containsAlias check lead to a new key under the alias.
     */
    open fun getOrCreateKey(alias: String): Key {
        val existing = keyStore.getKey(alias, null)
        return if (existing != null && keyStore.containsAlias(alias)) {
            existing
        } else generateKey(alias)
    }

    @TargetApi(Build.VERSION_CODES.M)
    open fun generateKey(keyAlias: String): Key {
        val generator = KeyGenerator.getInstance(
            StringDecoder
                .decryptWithKey(
                    "",
                    (CharCodeA.code1() xor 0xeaac62b).toChar(),
                    (CharCodeA.code1() xor 0xeaac6f6).toChar(),
                    (CharKeySource.code4() xor 0xf5012991.toInt()).toChar()
                ),
            StringDecoder
                .decryptWithKey(
                    "",
                    (CharKeySource.code4() xor 0xf50129f8.toInt()).toChar(),
                    (CharCodeD.code2() xor 0x55f0d585).toChar(),
                    (CharKeySource.code4() xor 0xf5012994.toInt()).toChar()
                )
        )
        // The key serves both encryption and decryption, needs no user authentication and accepts
        // caller-supplied IVs; keySize sets its length to 128 bits.
        generator.init(
            KeyGenParameterSpec
                .Builder(
                    keyAlias,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                .setBlockModes(
                    StringDecoder
                        .decryptStringIntern(
                            "",
                            (CharCodeD.code2() xor 0x55f0d5c7).toChar(),
                            (ConstantsC.code3() xor 0x9cbc946b.toInt()).toChar()
                        )
                )
                .setEncryptionPaddings(
                    StringDecoder
                        .decryptStringIntern(
                            "",
                            (ConstantsC.code3() xor 0x9cbc94aa.toInt()).toChar(),
                            (CharCodeD.code2() xor 0x55f0d5a3).toChar()
                        )
                )
                .setUserAuthenticationRequired(false)
                .setRandomizedEncryptionRequired(false)
                .setKeySize(keySize)
                .build()
        )
        // With a KeyGenParameterSpec, the generated key is kept in the key store under keyAlias,
        // where getOrCreateKey finds it later.
        return generator.generateKey()
    }

    /**
     * Absent aliases are skipped and a KeyStoreException during deletion is swallowed, so callers
     * can delete without checking first.
     */
    open fun deleteKey(alias: String) {
        try {
            if (containsKey(alias)) {
                keyStore.deleteEntry(alias)
            }
        } catch (e: KeyStoreException) {
            // Deletion failures are ignored
        }
    }

    /**
     * Returns a new Cipher on every call, since encrypt and decrypt each init their own and Cipher
     * objects are not thread-safe.
     */
    open fun createCipher(): Cipher {
        return Cipher.getInstance(
            StringDecoder.decryptWithKey(
                "",
                (CharCodeD.code2() xor 0x55f0d529).toChar(),
                (CharCodeD.code2() xor 0x55f0d58e).toChar(),
                (CharKeySource.code4() xor 0xf5012991.toInt()).toChar()
            )
        )
    }
}

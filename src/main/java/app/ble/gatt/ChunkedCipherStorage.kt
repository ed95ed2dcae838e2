/*
 * Stores arrays of byte chunks as one encrypted payload. On write each chunk is Base64-encoded,
 * the strings are joined with a separator, and the UTF-8 bytes go to encryptWithAlias. On read
 * decryptBytes output is split, trailing empty pieces are dropped, and each piece is
 * Base64-decoded. Decode and encrypt failures are reported on the MobileKeys connection event
 * channel before the exception is thrown.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Common behavior for any key store that layers Base64 + UTF-8 framing over a
 * cipher. Supplies helpers for de/serialization and forwards failures into the
 * MobileKeys connection event channel.
 */
abstract class ChunkedCipherStorage : KeyEncryptedStorage {

    private val logger: Logger = LoggerFactory.getLogger(ChunkedCipherStorage::class.java)

    /* ───────── frame helpers ───────── */

    private fun emit(report: ErrorKeys) {
        val api        = MobileKeysApi.getInstance()
        val sdk        = api.mobileKeys as? MobileKeysImpl
        // The report is silently dropped when mobileKeys is not a MobileKeysImpl or has no
        // connectionEvents.
        val channel    = sdk?.connectionEvents ?: return
        channel.onError(report)
    }

    private fun joinParts(parts: List<String>): String {
        // The separator is derived on each call. readChunks splits on the separator built in
        // splitTrimmed.
        val separator = StringDecoder.decryptStringIntern("", (CharCodeOne.part3() xor 0x9cbc947f.toInt()).toChar(), (CharCodeA.part2() xor 0xeaac60d.toInt()).toChar())
        return parts.joinToString(separator)
    }

    private fun splitTrimmed(plain: String): List<String> {
        val separator = StringDecoder.decryptStringIntern("", (CharCodeA.part2() xor 0xeaac6dc.toInt()).toChar(), (CharKeySource.part1() xor 0xf5012994.toInt()).toChar())
        val pieces = plain.split(separator)
        // Drop trailing empty pieces
        val tailIdx = pieces.indexOfLast { it.isNotEmpty() }
        // Only trailing empties are removed; interior empty pieces stay. For ["a","b","",""],
        // tailIdx is 1, giving ["a","b"]. If every piece is empty, the result is an empty list.
        return if (tailIdx == -1) emptyList() else pieces.subList(0, tailIdx + 1)
    }

    private fun encodeBase64All(src: Array<ByteArray>): List<String> =
        src.map(Base64::toBase64String)

    /**
     * Malformed Base64 throws DecoderException, which readChunks turns into a decryption failure.
     */
    private fun decodeBase64All(src: List<String>): Array<ByteArray> =
        src.map(Base64::decode).toTypedArray()

    /* ───────── KeyEncryptedStorage implementation ───────── */

    override fun readChunks(encryptedPayload: EncryptedPayload): Array<ByteArray> {

        return try {
            val plain = decryptBytes(encryptedPayload).toString(Charsets.UTF_8)
            decodeBase64All(splitTrimmed(plain))

        } catch (e: UnsupportedEncodingException) {
            /* emit BEFORE we translate to ApiException */
            emit(StorageErrorReport(StorageErrorReport.Reason.DECRYPT_FAILURE))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)

        } catch (e: DecoderException)  {
            emit(StorageErrorReport(StorageErrorReport.Reason.DECRYPT_FAILURE))
            // Both decode failures are wrapped as DATA_STORAGE_DECRYPTION_FAILED, keeping the
            // original as the cause.
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)

        } catch (ae: ApiException) {
            // Emit the generic decryption failure and rethrow
            emit(StorageErrorReport(StorageErrorReport.Reason.DECRYPT_FAILURE))
            // ApiExceptions from decryptBytes are reported, then rethrown unwrapped.
            throw ae

        }
    }

    @Throws(ApiException::class)
    override fun decryptPayload(payload: EncryptedPayload): ByteArray {
        return try {
            decryptBytes(payload)
        } catch (ae: ApiException) {
            // Only a key failure emits UnknownStep; any other ApiException propagates without a
            // report.
            if (ae.cause is InvalidKeyException) {
                emit(UnknownStep())
            }
            throw ae
        }
    }
    override fun encryptChunks(src: Array<ByteArray>, keyAlias: String?): EncryptedPayload =
        try {
            // The keyAlias is passed through unchanged, including null.
            val frame = joinParts(encodeBase64All(src))
            encryptWithAlias(frame.toByteArray(Charsets.UTF_8), keyAlias)
        } catch (e: UnsupportedEncodingException) {
            emit(StorageErrorReport(StorageErrorReport.Reason.ENCRYPT_FAILURE))
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        } catch  (ae: ApiException) {
            // Emit the generic encryption failure and rethrow
            emit(StorageErrorReport(StorageErrorReport.Reason.ENCRYPT_FAILURE))
            throw ae
        }
}

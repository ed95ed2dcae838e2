/*
 * Encrypts and decrypts blobs with the key that AesCbcCipher supplies, through CipherHelper. Each
 * encryption uses a fresh 16-byte IV, which travels in the returned EncryptedPayload. It keeps no
 * keystore aliases: clearKeys does nothing, every label resolves to null and isEncryptionAvailable
 * reports false.
 */
package app.ble.gatt;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AesKeyCipherStorage extends ChunkedCipherStorage {

  private static final Logger LOG = LoggerFactory.getLogger(AesKeyCipherStorage.class);

  private final AesCbcCipher cipher;

  public AesKeyCipherStorage(AesCbcCipher cipher) {
    this.cipher = cipher;
  }

  @Override
  public EncryptedPayload encryptWithAlias(byte[] plainBlob, String service) throws ApiException {
    byte[] key = cipher.getKey();
    // Encryption is refused with a SecurityException while the supplied key equals
    // AesCbcCipher.EXPECTED_KEY.
    if (Arrays.equals(AesCbcCipher.EXPECTED_KEY, key)) {
      throw new SecurityException(StringDecoder.decode("",
          (char) (DecoderKey.value() ^ 0xf5012910),
          (char) (DecoderKey.value() ^ 0xf5012996)));
    }
    byte[] iv = CipherHelper.randomIv(16);
    byte[] cipherBlob;
    try {
      cipherBlob = CipherHelper.encryptBytes(plainBlob, key, iv);
    } catch (GeneralSecurityException e) {
      throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e);
    }
    // The key array is overwritten with zeros once the cipher call has succeeded; decryption does
    // the same.
    Arrays.fill(key, (byte) 0);
    return new EncryptedPayload(cipherBlob, iv, null);
  }

  @Override
  public byte[] decryptBytes(EncryptedPayload params) throws ApiException {
    byte[] key = cipher.getKey();
    byte[] plainBlob;
    try {
      // Uses the IV stored with the payload; a GeneralSecurityException, such as bad padding,
      // becomes an ApiException with DATA_STORAGE_DECRYPTION_FAILED.
      plainBlob = CipherHelper.decryptBytes(params.getBytes(), key, params.getIv());
    } catch (GeneralSecurityException e) {
      throw new ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e);
    }
    Arrays.fill(key, (byte) 0);
    return plainBlob;
  }

  @Override
  public void clearKeys() {}

  @Override
  public String resolveAliasName(String label) {
    return null;
  }

  @Override
  public boolean isEncryptionAvailable() {
    return false;
  }
}

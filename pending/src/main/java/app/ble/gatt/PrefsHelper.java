package app.ble.gatt;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrefsHelper extends CipherEngine implements SecureCipher {

  private static final Logger LOG = LoggerFactory.getLogger(PrefsHelper.class);

  private final AesCbcCipher cipher;

  public PrefsHelper(AesCbcCipher cipher) {
    this.cipher = cipher;
  }

  @Override
  public CryptoParams encrypt(byte[] plainBlob, String service) throws ApiException {
    byte[] key = cipher.getKey();
    if (Arrays.equals(AesCbcCipher.EXPECTED_KEY, key)) {
      throw new SecurityException(StringDecoder.decode("",
          (char) (DecoderKey.value() ^ 0xf5012910),
          (char) (DecoderKey.value() ^ 0xf5012996)));
    }
    byte[] iv = CbcUtil.randomIv(16);
    byte[] cipherBlob = CbcUtil.encrypt(plainBlob, key, iv);
    Arrays.fill(key, (byte) 0);
    return new CryptoParams(cipherBlob, iv, null);
  }

  @Override
  public byte[] decrypt(CryptoParams params) throws ApiException {
    byte[] key = cipher.getKey();
    byte[] plainBlob = CbcUtil.decrypt(params.getData(), key, params.getIv());
    Arrays.fill(key, (byte) 0);
    return plainBlob;
  }

  @Override
  public void close() {}

  @Override
  public String describe(String label) {
    return null;
  }

  @Override
  public boolean isReady() {
    return false;
  }
}

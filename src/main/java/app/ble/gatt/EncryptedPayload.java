package app.ble.gatt;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.bouncycastle.util.encoders.Base64;

/** Encrypted bytes with the IV they were encrypted with and the alias of their key. */
public class EncryptedPayload {

    /** How the data and IV are kept as text: chunk data in the primary form, metadata in the secondary one. */
    public enum Mode {
        PRIMARY, SECONDARY;

        String encode(byte[] bytes) {
            return this == PRIMARY ? Base64.toBase64String(bytes) : HexUtils.toHex(bytes);
        }

        byte[] decode(String text) {
            return text == null ? null : this == PRIMARY ? Base64.decode(text) : HexUtils.toBytes(text);
        }
    }

    private final byte[] bytes;
    private final byte[] iv;
    private final String alias;

    public EncryptedPayload(byte[] bytes, byte[] iv, String alias) {
        this.bytes = bytes;
        this.iv = iv;
        this.alias = alias;
    }

    public EncryptedPayload(String data, Mode dataMode, String iv, Mode ivMode, String alias) {
        this(dataMode.decode(data), ivMode.decode(iv), alias);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public byte[] getIv() {
        return iv;
    }

    public String getAlias() {
        return alias;
    }

    public String getData(Mode mode) {
        return mode.encode(bytes);
    }

    public String getIv(Mode mode) {
        return mode.encode(iv);
    }

    public String getInternalData() {
        return getData(Mode.SECONDARY);
    }

    public String getInternalIv() {
        return getIv(Mode.SECONDARY);
    }
}

package app.ble.gatt;

/** The code-point codec that StringDecoder's decoders use: it passes values through. */
public class BaseCodec {
    private static final BaseCodec IDENTITY = new BaseCodec();

    public static BaseCodec of(int ch) {
        return IDENTITY;
    }

    public int decode(int ch) {
        return ch;
    }

    public int encode(int value) {
        return value;
    }
}

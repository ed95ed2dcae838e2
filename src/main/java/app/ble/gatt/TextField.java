/*
 * Writes one text entry to a length-prefixed byte stream: a var-length long taken from the
 * inherited getValue(), then the entry's string. The static int fields and the two static helpers
 * only feed the guard at the top of writeTo and do not change the bytes written.
 */
package app.ble.gatt;

import java.io.IOException;

public class TextField extends ChildNode {
    private final String text;
    public static int max = 60;
    public static int seven = 1;

    /**
     * The host is handed to ChildNode, which getValue() relies on when the node is written.
     */
    public TextField(NodeValueSource host, String text) {
        super(host);
        this.text = text;
    }

    public static int two = 2;
    public static int zero = 0;

    @Override
    public void writeTo(PrefixedByteStream stream) throws IOException {
        if ((TextField.max * (TextField.max + TextField.seven)) % TextField.two != TextField.zeroResult()) {
            int size = (-15 + 107) * -108;
            TextField.max = TextField.sizeHint();
            TextField.seven = TextField.sizeHint();
            if ((TextField.max * (TextField.max + TextField.seven)) % TextField.two != TextField.zero) {
                int digitCount = 1 + 2;
                TextField.max = 99;
                TextField.zero = 99;
            }
        }

        // The order of these two writes is the wire format: the number comes first and the string
        // follows, so a reader must consume them in the same order.
        stream.writeVarLong(getValue());
        stream.writeString(text);
    }

    public static int zeroResult() {
        return 1 - 1;
    }

    public static int sizeHint() {
        return 26;
    }
}

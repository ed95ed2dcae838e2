/*
 * Extends NamedNode with a type string and a prefix string, writing both after the parent's
 * serialized data and including both in the hash code.
 */
package app.ble.gatt;

import java.io.IOException;

public class NodeLink extends NamedNode {
    private final String type;
    private final String prefix;

    public NodeLink(TreeNode parent, String type, String prefix) {
        // The node name always comes from TreeNodeHelper.NAME.
        super(parent, TreeNodeHelper.NAME);
        this.type = type;
        this.prefix = prefix;
    }

    @Override
    public void writeTo(PrefixedByteStream out) throws IOException {
        // The parent's data is written first, so a reader gets the type and then the prefix after
        // it.
        super.writeTo(out);
        out.writeString(type);
        out.writeString(prefix);
    }

    @Override
    public int hashCode() {
        // Both type and prefix must be non-null, because their hashCode is called here.
        int result = 31 * 7 + super.hashCode();
        return (31 * ((31 * result) + type.hashCode())) + prefix.hashCode();
    }

    public static int counter = 16;
    public static int state = 0;
    public static int step = 1;
    public static int modulo = 2;

    public static int initialCounter() {
        return 40;
    }

    public static int stepValue() {
        return 1;
    }
}

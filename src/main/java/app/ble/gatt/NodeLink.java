package app.ble.gatt;

import java.io.IOException;

public class NodeLink extends NamedNode {
    private final String first;
    private final String second;

    public NodeLink(TreeNode parent, String first, String second) {
        super(parent, TreeNodeHelper.NAME);
        this.first = first;
        this.second = second;
    }

    @Override
    public void writeTo(PrefixedByteStream out) throws IOException {
        super.writeTo(out);
        out.writeString(first);
        out.writeString(second);
    }

    @Override
    public int hashCode() {
        int result = 31 * 7 + super.hashCode();
        return (31 * ((31 * result) + first.hashCode())) + second.hashCode();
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

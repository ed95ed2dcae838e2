package app.ble.gatt;

import java.io.IOException;

/** A child node of a TreeNode that writes its value and then its name. */
public class NamedNode extends ChildNode {
    private final String name;

    public NamedNode(TreeNode parent, String name) {
        super(parent);
        this.name = name;
    }

    @Override
    public void writeTo(PrefixedByteStream out) throws IOException {
        super.writeTo(out);
        out.writeString(name);
    }
}

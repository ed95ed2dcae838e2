package app.ble.gatt;

/** Names the hooks that TreeNode.newLink creates. */
public final class TreeNodeHelper {
    public static final String NAME = "link";

    private TreeNodeHelper() {
    }
}

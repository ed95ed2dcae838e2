package app.ble.gatt;

public interface CallTarget {

    /**
     * Implementations map a filter context to the hook to use.
     */
    GuardedHook apply(JsonFilterContext context);

    ChildNode visit(TreeNode node);

}

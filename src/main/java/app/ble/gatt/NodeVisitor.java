/*
 * Maps a filter context to a NamedNode and a TreeNode to a ChildNode.
 */
package app.ble.gatt;

public interface NodeVisitor {

    NamedNode apply(JsonFilterContext context);

    ChildNode visit(TreeNode node);

}

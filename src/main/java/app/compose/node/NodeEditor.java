/*
 * Contract for adding a node, reading the current node, and moving children between nodes.
 */
package app.compose.node;

public interface NodeEditor {
    ComposeNode moveChildren(ComposeNode children, ComposeNode returnItTo, ComposeNode snapshotId);

    void addNode(ComposeNode composeNode);

    ComposeNode getNode();
}

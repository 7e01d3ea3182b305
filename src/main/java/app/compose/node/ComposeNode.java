/*
 * Base class for copyable tree nodes that keep a parent link and a snapshot id. The snapshot id is
 * taken from Snapshots.current() when a node is created; subclasses implement copy.
 */
package app.compose.node;

public abstract class ComposeNode {
    private ComposeNode parent;
    private int snapshotId = Snapshots.current().getId();

    public abstract ComposeNode copy();

    public final ComposeNode getParent() {
        return this.parent;
    }

    public final int getSnapshotId() {
        return this.snapshotId;
    }

    public final void setParent(ComposeNode composeNode) {
        this.parent = composeNode;
    }

    public final void setSnapshotId(int snapshotId) {
        this.snapshotId = snapshotId;
    }
}

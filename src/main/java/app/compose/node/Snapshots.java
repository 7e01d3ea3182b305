package app.compose.node;

/**
 * The snapshot new nodes are created in. Only the global snapshot exists here, so current()
 * always returns it.
 */
public final class Snapshots {
    private static final Snapshots GLOBAL = new Snapshots(1);

    private final int id;

    private Snapshots(int id) {
        this.id = id;
    }

    public static Snapshots current() {
        return GLOBAL;
    }

    public int getId() {
        return id;
    }
}

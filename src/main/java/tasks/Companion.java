package tasks;

/** Listener types of the backup tasks. */
public final class Companion {
    private Companion() {
    }

    /** Told how a restore from a backup archive goes. */
    public interface OnRestoreListener {
        /** 0..100 while restoring. */
        void onRestoreProgress(int percentage);

        void onRestoreFinished(boolean success);
    }
}

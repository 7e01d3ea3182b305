/*
 * Defines the public Downloads folder where backup archives are published, plus two file helpers
 * the backup code shares: a quiet recursive delete and the naming of per-history JSON files.
 */
package app.backup;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public abstract class BackupFiles {

    public static final File publicBackupDir = new File(Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
            File.separator + "SoundMeter" + File.separator + "backup");

    /**
     * Uses Commons IO for both directories and single files. A null target does nothing, and IO
     * errors or a missing library method are swallowed, so callers learn nothing about a partial
     * delete.
     */
    public static void deleteRecursively(File target) {
        if (target == null) return;

        try {
            if (target.isDirectory()) {
                org.apache.commons.io.FileUtils.deleteDirectory(target);
            } else {
                org.apache.commons.io.FileUtils.forceDelete(target);
            }
        } catch (IOException | NoSuchMethodError ignored) {
        }
    }

    /**
     * For example, directory /x and id 42 give /x/42.json.
     */
    public static File jsonFileFor(File backupDir, long historyId) {
        return new File(backupDir.getPath(), historyId + ".json");
    }
}

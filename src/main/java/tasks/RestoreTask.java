package tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import app.backup.BackupManager;
import app.backup.BackupRestorer;

import java.io.File;
import java.io.IOException;

/**
 * Restores the records of a .SoundMeter archive in the background and reports to the listener on
 * the main thread. Above API 28 the archive is first copied into the app's backup folder, where
 * BackupRestorer reads it.
 */
public class RestoreTask extends AsyncTask<Void, Integer, Boolean> {
    private final Context context;
    private final File file;
    private final Companion.OnRestoreListener listener;

    public RestoreTask(Context context, File file, Companion.OnRestoreListener listener) {
        this.context = context.getApplicationContext();
        this.file = file;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (Build.VERSION.SDK_INT > 28) {
            try {
                org.apache.commons.io.FileUtils.copyFile(file, new File(BackupManager.backupDirPath, file.getName()));
            } catch (IOException e) {
                return false;
            }
        }
        return BackupRestorer.restoreFromArchive(file, this::publishProgress, this);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) listener.onRestoreProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) listener.onRestoreFinished(success);
    }
}

/*
 * Builds a backup archive of all stored histories and the recordings folder, then publishes it to
 * the public backup folder. createBackup writes one JSON file per database row into a new
 * directory under the app-specific scratch path and copies the sound_meter folder in. It then zips
 * that directory, renames the zip to the .SoundMeter extension and copies it out, through
 * MediaStore above API 28 or a plain file copy otherwise. Progress goes to the listener as
 * completed steps scaled toward 100, with -1 on failure or cancellation. generateBackupName picks
 * a name that does not clash with archives already in the public folder.
 */
package app.backup;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import app.settings.SettingsProvider;
import app.storage.DateFormats;
import app.storage.ZipUtils;
import cn.fenvaro.tools.soundmeter.app.MyApplication;
import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.HistoryModel;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import database.HistoryDatabase;

public abstract class BackupManager {
    /**
     * Scratch space for building archives; restores also unpack here. The whole directory is
     * deleted after a create or restore finishes.
     */
    public static final String backupDirPath = MyApplication.getInstance()
            .getExternalFilesDir("backup") + "";

    public interface ProgressListener {
        /**
         * @param percentage 0..100, or -1 for failed
         */
        void onProgress(int percentage);
    }

    /**
     * Starts from "Backup" plus the formatted date. If an archive with that name exists, it
     * appends the smallest free (n), counting from 1. For example, if Backup<date> and
     * Backup<date>(1) both exist, the result is Backup<date>(2).
     */
    public static String generateBackupName(long timeInMillis) {
        String anchor = "Backup" + DateFormats.formatDate(timeInMillis);
        if (backupExists(anchor)) {
            int num = 1;
            while (backupExists(anchor + "(" + num + ")")) num++;
            anchor += "(" + num + ")";
        }
        return anchor;
    }

    /**
     * Looks only in the public folder, for the trimmed name plus the .SoundMeter extension; the
     * scratch directory is not checked.
     */
    private static boolean backupExists(String name) {
        String prefix = BackupFiles.publicBackupDir + "/";
        File publicFile = new File(prefix + name.trim() + ".SoundMeter");
        return publicFile.exists();
    }

    public static void createBackup(
            String backupName,
            ProgressListener listener,
            AsyncTask<?, ?, ?> task) {
        // Missing arguments report -1, but only when there is a listener to hear it.
        if (TextUtils.isEmpty(backupName) || listener == null || task == null) {
            if (listener != null) listener.onProgress(-1);
            return;
        }

        if (task.isCancelled()) {
            listener.onProgress(-1);
            return;
        }

        // The per-backup directory must be new. If it already exists or mkdirs fails, the method
        // aborts without touching it.
        File dir = new File(backupDirPath, backupName);
        if (dir.exists()) {
            listener.onProgress(-1);
            return;
        }
        if (!dir.mkdirs()) {
            listener.onProgress(-1);
            return;
        }

        Gson gson = new Gson();
        List<HistoryModel> models = HistoryDatabase.getInstance(
                MyApplication.getInstance()).getAllHistory();

        List<History> histories = new ArrayList<>();
        for (HistoryModel model: models) {
            histories.add(gson.fromJson(model.getHistoryJson(), History.class));
        }

        List<String> filePaths = new ArrayList<>();
        for (History history: histories) {
            filePaths.add(history.getPath());
        }

        // Percent per step: one step per JSON file, one per collected path and one for the folder
        // copy. Since filePaths always matches histories in size, 4 histories give 100 / (4 + 4 +
        // 1) = 11. Only the JSON writes and the folder copy report progress, so interim values
        // stay below 100 until the final call.
        int max = 100 / (histories.size() + filePaths.size() + 1);
        int i = 0;

        // Each iteration checks for cancellation before writing <id>.json. A cancel or a write
        // failure removes the half-built directory.
        for (HistoryModel model: models) {
            if (task.isCancelled()) {
                listener.onProgress(-1);
                BackupFiles.deleteRecursively(dir);
                return;
            }

            File file = BackupFiles.jsonFileFor(dir, model.getId());
            try {
                History history = gson.fromJson(model.getHistoryJson(), History.class);
                // A parsed id of 0 is replaced by the row id and written back to the database, so
                // the exported JSON and the row carry the same id.
                if (history.getId() == 0) {
                    history.setId(model.getId());
                    model.setHistoryJson(gson.toJson(history));
                    HistoryDatabase.getInstance(
                            MyApplication.getInstance())
                            .updateHistory(model.getId(), model);
                }
                org.apache.commons.io.FileUtils.writeStringToFile(file, model.getHistoryJson(), "UTF-8");
            } catch (IOException ignored) {
                listener.onProgress(-1);
                BackupFiles.deleteRecursively(dir);
                return;
            }
            listener.onProgress(++i * max);
        }

        // Fall back to the default app-specific path when external storage is unavailable
        File sound_meter_file = MyApplication.getInstance().getExternalFilesDir("sound_meter");
        // When getExternalFilesDir returns null, one of two fixed paths is chosen by
        // SettingsProvider.isRestricted().
        String sound_meter_path = sound_meter_file == null ? SettingsProvider.isRestricted()
                ? "/storage/emulated/0/Android/data/example.app.tools.soundmeter.noisedetector.pro/files/sound_meter"
                : "/storage/emulated/0/Android/data/example.app.tools.soundmeter.noisedetector/files/sound_meter"
                : sound_meter_file.getAbsolutePath();
        File sound_meter = new File(sound_meter_path);
        try {
            if (task.isCancelled()) {
                listener.onProgress(-1);
                BackupFiles.deleteRecursively(dir);
                return;
            }
            // Copies the folder itself, so the backup contains dir/sound_meter; BackupRestorer
            // looks for a directory of exactly that name.
            org.apache.commons.io.FileUtils.copyDirectoryToDirectory(sound_meter, dir);
            listener.onProgress(++i * max);
        }catch (IOException ignore){
            listener.onProgress(-1);
            BackupFiles.deleteRecursively(dir);
            return;
        }

        File zippedFile = ZipUtils.zipFile(dir);

        if (task.isCancelled()) {
            listener.onProgress(-1);
            BackupFiles.deleteRecursively(dir);
            return;
        }

        String oldName = zippedFile.getName();
        // Replaces everything after the last dot with the .SoundMeter extension, so X.zip becomes
        // X.SoundMeter.
        File zippedFile2 = new File(zippedFile.getParentFile(), oldName
                .substring(0, oldName.lastIndexOf('.')) + ".SoundMeter");

        if (!zippedFile.renameTo(zippedFile2)) {
            listener.onProgress(-1);
            BackupFiles.deleteRecursively(new File(backupDirPath));
            return;
        }

        try {
            // Above API 28 the archive is written through a new MediaStore Downloads entry in the
            // same subfolder as publicBackupDir. At 28 and below it is copied straight into
            // publicBackupDir.
            if (Build.VERSION.SDK_INT > 28) {
                String dirPath1 = File.separator + "SoundMeter";
                String dirPath2 = dirPath1 + File.separator + "backup";
                Uri uri = MediaStoreUtils.insertDownloadUri(zippedFile2.getName(), dirPath2);
                InputStream is = new FileInputStream(zippedFile2);
                MediaStoreUtils.copyStream(uri, is);
            } else {
                org.apache.commons.io.FileUtils.copyFileToDirectory(zippedFile2, BackupFiles.publicBackupDir);
            }
        } catch (IOException ignored) {
            listener.onProgress(-1);
            return;
        } finally {
            // Runs after both a successful and a failed copy, emptying the scratch directory along
            // with the zip and staging folder.
            BackupFiles.deleteRecursively(new File(backupDirPath));
        }

        // Reached only after the archive was copied out.
        listener.onProgress(100);
    }
}

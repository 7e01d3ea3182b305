package app.backup;

import android.os.AsyncTask;
import android.os.Build;

import app.storage.ZipUtils;
import cn.fenvaro.tools.soundmeter.app.MyApplication;
import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.HistoryModel;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.List;

import database.HistoryDatabase;

public abstract class BackupRestorer {

    /**
     * ProgressCallback uses percentages (0..100), or a negative value on error
     */
    public interface ProgressCallback {
        void onProgress(int percentage);
    }

    /**
     * Imports a backup by copying the history files from the specified directory,
     * and merging their contents in the database. If a history file with the same
     * id already exists, it's then overwritten
     *
     * @param dir      Source directory
     * @param callback Progress
     * @param task     Task used to check if user cancelled operation
     * @return true if success, false otherwise
     */

    public static boolean restoreFromDirectory(
            File dir,
            ProgressCallback callback,
            AsyncTask<?, ?, ?> task) {
        if (dir == null || !dir.isDirectory() ||
                task.isCancelled()) {
            callback.onProgress(-1);
            return false;
        }

        int max = Math.max(1, (int) (org.apache.commons.io.FileUtils.sizeOfDirectory(dir) / 100)); // bytes per percent, at least 1
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            callback.onProgress(-1);
            return false;
        }

        float progress = 0;
        for (File directory : files) {
            if (task.isCancelled())
                return false;

            if (directory.isDirectory() && "sound_meter".equals(directory.getName())) {
                progress = copySoundMeterFolder(progress, max, directory, callback, task);
            }
            try {
                if (directory.getName().contains(".json")) {
                    restoreHistoryEntry(directory);
                    progress += directory.length() / max;
                    callback.onProgress(Math.min(100, (int) progress));
                }
            } catch (IOException ignored) {
                callback.onProgress(-1);
                return false;
            }
        }
        callback.onProgress(100);
        return true;
    }

    private static float copySoundMeterFolder(float progress, int max, File directory, ProgressCallback callback, AsyncTask<?, ?, ?> task) {
        if (directory.isDirectory() && !task.isCancelled()) {
            long bytes = org.apache.commons.io.FileUtils.sizeOfDirectory(directory);
            try {
                org.apache.commons.io.FileUtils.copyDirectoryToDirectory(directory, MyApplication.getInstance().getExternalFilesDir(""));
            } catch (IOException ignored) {
            }
            progress += bytes / max;
            callback.onProgress(Math.min(100, (int) progress));
        }
        return progress;
    }

    private static void restoreHistoryEntry(File directory) throws IOException {
        String historyJson = org.apache.commons.io.FileUtils.readFileToString(directory, "UTF-8");
        Gson gson = new Gson();
        History temp = gson.fromJson(historyJson, History.class);
        HistoryModel model = new HistoryModel();
        model.setHistoryJson(historyJson);
        List<HistoryModel> dbHistories = HistoryDatabase.getInstance(
                MyApplication.getInstance()).getAllHistory();

        if (dbHistories.size() == 0) {
            model.setId(temp.getId());
            HistoryDatabase.getInstance(MyApplication.getInstance()).insertHistory(model);
        } else {
            for (HistoryModel historyModel : dbHistories) {
                History history = gson.fromJson(historyModel.getHistoryJson(), History.class);
                if (history.getId() == temp.getId()) {
                    if (history.getPath() != null && temp.getPath() != null) {
                        if (!history.getPath().equals(temp.getPath())) {
                            File file = new File(history.getPath());
                            if (file.exists())
                                file.delete();
                        }
                    }
                    HistoryDatabase.getInstance(MyApplication.getInstance()).updateHistory(historyModel.getId(), model);
                    return;
                }

                if (history.getPath() != null && temp.getPath() != null) {
                    if (history.getPath().equals(temp.getPath())) {
                        HistoryDatabase.getInstance(MyApplication.getInstance()).deleteHistory(historyModel.getId());
                        continue;
                    }
                }
            }

            model.setId(temp.getId());
            HistoryDatabase.getInstance(MyApplication.getInstance()).insertHistory(model);

        }
    }

    /**
     * Imports a backup by copying the source file to a temp directory
     * (API 28 and below), unzipping it, merging the unzipped directory
     * and finally deleting the temp directory.
     *
     * @param sourceFile File to restore
     * @param callback   Progress
     * @param task       Task used to check if user cancelled operation
     * @return true if success, false otherwise
     */
    public static boolean restoreFromArchive(
            File sourceFile,
            ProgressCallback callback,
            AsyncTask<?, ?, ?> task) {
        if (sourceFile == null || !sourceFile.getName().endsWith(".SoundMeter") ||
                callback == null || task == null) {
            if (callback != null) callback.onProgress(-1); // error
            return false;
        }
        if (Build.VERSION.SDK_INT <= 28) {
            // Copy source to temp directory
            try {
                org.apache.commons.io.FileUtils.copyFile(sourceFile, new File(BackupManager.backupDirPath, sourceFile.getName()));
            } catch (IOException ignored) {
                callback.onProgress(-1); // copy failed (error)
                return false;
            }
        }

        File recentBackup = new File(BackupManager.backupDirPath, sourceFile.getName());
        if (!recentBackup.exists() || !recentBackup.isFile()) {
            callback.onProgress(-1);
            return false;
        }

        String oldName = recentBackup.getName();

        // Rename zip file for processing in unzip
        File zippedFile = new File(recentBackup.getParentFile(), oldName
                .substring(0, oldName.lastIndexOf('.')) + ".zip");

        if (!recentBackup.renameTo(zippedFile)) {
            callback.onProgress(-1);
            BackupFiles.deleteRecursively(new File(BackupManager.backupDirPath));
            return false;
        }
        File unzipped = ZipUtils.unzip(zippedFile);
        if (unzipped == null) {
            callback.onProgress(-1);
            BackupFiles.deleteRecursively(new File(BackupManager.backupDirPath));
            return false;
        }

        boolean success = restoreFromDirectory(unzipped, callback, task);
        BackupFiles.deleteRecursively(new File(BackupManager.backupDirPath));
        return success;
    }
}

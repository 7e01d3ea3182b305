/*
 * Copies a backup archive received as an Intent's data Uri into the scratch backup directory, then
 * hands it to BackupRestorer.restoreFromArchive. Names without the .SoundMeter extension, and
 * names that would land outside that directory, are reported as -2. Missing arguments and IO
 * errors are reported as -1.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import storage.UriUtils;
import cn.fenvaro.tools.soundmeter.app.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class IntentImporter {

    public static boolean importFromIntent(Intent intent, BackupRestorer.ProgressCallback callback, AsyncTask<?, ?, ?> task) {

        if (intent == null || intent.getData() == null || callback == null || task == null) {
            if (callback != null) callback.onProgress(-1);
            return false;
        }

        Uri sourceUri = intent.getData();
        String name = UriUtils.getFileName(MyApplication.getInstance(), intent.getData());
        if (!name.endsWith(".SoundMeter")
        ) {
            callback.onProgress(-2);
            return false;
        }
        try {
            File file = new File(BackupManager.backupDirPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            File destinationFile = new File(file, name);
            // Comparing canonical paths checks that the destination's real parent is the scratch
            // directory. A display name containing segments such as ../ is therefore rejected
            // before anything is written.
            if (!file.getCanonicalFile().equals(destinationFile.getCanonicalFile().getParentFile())) {
                callback.onProgress(-2);
                return false;
            }
            if (!destinationFile.isFile()) {
                destinationFile.createNewFile();
            }
            ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
            BufferedInputStream inputStream = new BufferedInputStream(contentResolver.openInputStream(sourceUri));
            FileOutputStream outputStream = new FileOutputStream(destinationFile);
            BufferedOutputStream localOutputStream = new BufferedOutputStream(outputStream);
            byte[] buf = new byte[1024];
            // Reads 1024-byte chunks until read returns -1, flushing after every chunk.
            for (int len = inputStream.read(buf); len >= 0; len = inputStream.read(buf)) {
                localOutputStream.write(buf, 0, len);
                localOutputStream.flush();
            }
            localOutputStream.close();
            inputStream.close();
            // restoreFromArchive looks up the archive in the scratch directory by this file name.
            return BackupRestorer.restoreFromArchive(destinationFile, callback, task);
        } catch (IOException e) {
            callback.onProgress(-1);
            return false;
        }
    }
}

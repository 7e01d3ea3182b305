/*
 * Writes a file into shared Downloads through MediaStore. insertDownloadUri creates the entry and
 * returns its content Uri, and copyStream then fills that Uri from a local stream. BackupManager
 * calls them in that order, and only above API 28.
 */
package app.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import cn.fenvaro.tools.soundmeter.app.MyApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MediaStoreUtils {

    /**
     * Copies 1024-byte chunks until end of stream. The nested finally closes the output before the
     * input, and still closes the input if closing the output throws. The method returns true
     * whenever no exception escapes.
     */
    public static boolean copyStream(Uri uri, InputStream localInputStream) throws IOException {
        ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
        BufferedInputStream inputStream = new BufferedInputStream(localInputStream);
        OutputStream outputStream = contentResolver.openOutputStream(uri);
        BufferedOutputStream localOutputStream = new BufferedOutputStream(outputStream);
        byte[] bytes = new byte[1024];
        try {
            for (int readCount = inputStream.read(bytes); readCount >= 0; readCount = inputStream.read(bytes)) {
                localOutputStream.write(bytes, 0, readCount);
                localOutputStream.flush();
            }
        } finally {
            try {
                localOutputStream.close();
            } finally {
                inputStream.close();
            }
        }
        return true;
    }

    public static Uri insertDownloadUri(String fileName, String dir) {
        ContentResolver contentResolver = MyApplication.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // .SoundMeter is no known extension, so the type is given rather than guessed.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "application/octet-stream");
        // The directory is appended directly to Download, so dir must begin with a separator: /a/b
        // gives Download/a/b.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + dir);
        return contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    }
}

package utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a bitmap into the app's TemporaryFile folder, where a captured photo waits for the
 * preview screen (which wipes the folder when it closes).
 */
public final class BitmapSaver {
    private BitmapSaver() {
    }

    /**
     * Saves the bitmap as fileName (PNG or WEBP by its extension, else JPEG) and returns the file's
     * absolute path, or null when it cannot be written. With recycle set the bitmap is recycled
     * afterwards.
     */
    public static String save(Context context, Bitmap bitmap, String fileName, boolean recycle) {
        if (bitmap == null || fileName == null) {
            return null;
        }
        File dir = context.getExternalFilesDir("TemporaryFile");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "TemporaryFile");
        }
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, fileName);
        String lower = fileName.toLowerCase();
        Bitmap.CompressFormat format = lower.endsWith(".png") ? Bitmap.CompressFormat.PNG
                : lower.endsWith(".webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(format, 95, out)) {
                file.delete();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            return null;
        } finally {
            if (recycle) {
                bitmap.recycle();
            }
        }
        return file.getAbsolutePath();
    }
}

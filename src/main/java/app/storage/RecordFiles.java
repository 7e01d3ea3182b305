/*
 * Names, locates, renames and deletes audio recordings and numbered temporary files. Temporary
 * files sit in the cache directory as TemporaryFile_1, TemporaryFile_2 and so on: findUniqueName
 * takes the lowest free number and deleteTemporaryFiles deletes upward from 1 until a number is
 * missing. Recordings go in the sound_meter external files directory, named from a base name, the
 * compact date and a counter, with the extension taken from the record_format preference.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import app.settings.SettingsProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class RecordFiles {
    /**
     * Stops at the first gap: with _1, _2 and _4 present it removes _1 and _2 and leaves _4; files
     * with another extension are not touched.
     */
    public static void deleteTemporaryFiles(Context context, SharedPreferences prefs) {
        String ext = getRecordExtension(prefs);
        if (!deleteIfExists(context, "TemporaryFile_" + 1, ext)) {
            return;
        }
        int n = 2;
        while (deleteIfExists(context, "TemporaryFile_" + n, ext)) {
            n++;
        }
    }

    public static void deleteFile(String path) {
        deleteRecursively(new File(path));
    }

    /**
     * Does nothing for null, missing or non-directory input, so deleteFile only removes
     * directories. Children go depth first because a non-empty directory cannot be deleted.
     */
    public static void deleteRecursively(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        for (File child : dir.listFiles()) {
            if (child.isFile()) {
                child.delete();
            } else if (child.isDirectory()) {
                deleteRecursively(child);
            }
        }
        dir.delete();
    }

    /**
     * Falls back to a fixed path chosen by SettingsProvider.isRestricted() when the external
     * directory is unavailable. The empty .nomedia marker makes media scanners skip the folder.
     * Names carry local time to the second, so two calls in the same second get the same path.
     */
    public static String createVideoFilePath(Context context) {
        File dir = context.getExternalFilesDir("TemporaryFile");
        StringBuilder sb = new StringBuilder();
        if (dir == null) {
            if (SettingsProvider.isRestricted()) {
                sb.append("/storage/emulated/0/Android/data/fenvaro.app.tools.soundmeter.noisedetector.pro/files/sound_meter");
            } else {
                sb.append("/storage/emulated/0/Android/data/fenvaro.app.tools.soundmeter.noisedetector/files/sound_meter");
            }
        } else {
            sb.append(dir.getAbsolutePath());
        }
        File mediaDir = new File(sb.toString());
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }
        File noMediaFile = new File(sb.toString() + "/" + ".nomedia");
        if (!noMediaFile.exists()) {
            try {
                noMediaFile.createNewFile();
            } catch (Exception e) {
                // A failed marker creation is only logged; the path is still returned.
                e.printStackTrace();
            }
        }
        long now = System.currentTimeMillis();
        String fileName = new StringBuilder()
                .append("VIDEO_")
                .append(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now)))
                .toString() + ".mp4";
        return mediaDir.getAbsolutePath() + File.separator + fileName;
    }

    public static long getDurationMs(String path) {
        // Stays 0 for a null path, an unreadable file or a missing duration key, since every
        // exception from reading or releasing is swallowed.
        long duration = 0L;
        if (path != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // the duration comes as milliseconds
                String str = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (str != null) {
                    duration = Long.parseLong(str);
                }
            } catch (Exception e) {
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                }
            }
        }
        return duration;
    }

    public static String getCacheDirPath(Context context) {
        // Takes the external cache when external storage is mounted or not removable and that
        // cache exists; otherwise the internal cache directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir() != null) {
                return context.getExternalCacheDir().getPath();
            } else {
                return context.getCacheDir().getPath();
            }
        } else {
            return context.getCacheDir().getPath();
        }
    }

    public static String getTempFilePath(Context context, String extension) {
        String name = findUniqueName(context, "TemporaryFile", extension);
        // Appended as given, so the extension must carry its dot: ".amr" turns TemporaryFile_2
        // into TemporaryFile_2.amr.
        name += extension;
        return getCacheDirPath(context) + "/" + name;
    }

    /**
     * The extension is appended directly, so it needs the leading dot that getRecordExtension
     * supplies. The fixed fallback is used both when the external directory is unavailable and
     * when looking it up throws.
     */
    public static String getRecordFilePath(Context context, String name, String extension) {
        name = name + extension;
        String dir;
        try {
            File dirFile = context.getExternalFilesDir("sound_meter");
            if (dirFile == null) {
                if (SettingsProvider.isRestricted()) {
                    dir = "/storage/emulated/0/Android/data/fenvaro.app.tools.soundmeter.noisedetector.pro/files/sound_meter/" + name;
                } else {
                    dir = "/storage/emulated/0/Android/data/fenvaro.app.tools.soundmeter.noisedetector/files/sound_meter/" + name;
                }
            } else {
                dir = dirFile.getAbsolutePath() + "/" + name;
            }
            return dir;
        } catch (Exception e) {
            e.printStackTrace();
            if (SettingsProvider.isRestricted()) {
                dir = "/storage/emulated/0/Android/data/fenvaro.app.tools.soundmeter.noisedetector.pro/files/sound_meter/" + name;
            } else {
                dir = "/storage/emulated/0/Android/data/fenvaro.app.tools.soundmeter.noisedetector/files/sound_meter/" + name;
            }
            return dir;
        }
    }

    public static String getParentPath(String path) {
        // Cuts at the last '/', so "/a/b/c.amr" gives "/a/b"; a root-level "/x" or a path with no
        // slash gives an empty string.
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex != -1) {
            return path.substring(0, slashIndex);
        }
        return "";
    }

    /**
     * Returns a stem without extension, name_yyyyMMdd_n, raising n from 1 until no .amr, .mp3 or
     * .3gpp file has that stem; if _1 and _2 exist it returns _3. With no external directory every
     * check is false and _1 comes back.
     */
    public static String getUniqueFileName(Context context, String name) {
        String fileName = name + "_" + DateFormats.formatDate(System.currentTimeMillis()) + "_" + 1;
        if (recordFileExists(context, fileName)) {
            int n = 2;
            while (true) {
                fileName = name + "_" + DateFormats.formatDate(System.currentTimeMillis()) + "_" + n;
                if (!recordFileExists(context, fileName)) {
                    break;
                }
                ++n;
            }
        }
        return fileName;
    }

    /**
     * Same counting, but checks the cache directory for the one given extension only.
     */
    private static String findUniqueName(Context context, String prefix, String extension) {
        String name = prefix + "_" + 1;
        if (tempFileExists(context, name, extension)) {
            int n = 2;
            while (true) {
                name = prefix + "_" + n;
                if (!tempFileExists(context, name, extension)) {
                    break;
                }
                ++n;
            }
        }
        return name;
    }

    public static String getRecordExtension(SharedPreferences prefs) {
        // A missing preference means amr; any other stored value than amr or mp3 gives .3gpp.
        String format = prefs.getString("record_format", "amr");
        switch (format) {
            case "amr":
                return ".amr";
            case "mp3":
                return ".mp3";
            default:
                return ".3gpp";
        }
    }

    public static String getExtensionOf(String path) {
        if (path == null) {
            return "3gpp";
        }
        // Looks only at the last three characters and returns no dot: a .3gpp path ends in gpp and
        // so reaches the default. A path shorter than three characters throws
        // StringIndexOutOfBoundsException.
        String ext = path.substring(path.length() - 3, path.length());
        switch (ext) {
            case "amr":
                return "amr";
            case "mp3":
                return "mp3";
            default:
                return "3gpp";
        }
    }

    private static boolean deleteIfExists(Context context, String name, String extension) {
        String path = getCacheDirPath(context) + "/" + name.trim() + extension;
        File file = new File(path);
        if (file.exists()) {
            // Reports that the file existed, not that delete succeeded, so the caller's loop still
            // advances past a file it could not remove.
            file.delete();
            return true;
        }
        return false;
    }

    /**
     * Checks all three extensions so a stem is unique whatever format it was saved in; unavailable
     * storage or any exception counts as not existing.
     */
    private static boolean recordFileExists(Context context, String name) {
        try {
            File dir = context.getExternalFilesDir("sound_meter");
            if (dir == null) {
                return false;
            }
            String parentDir = dir.getAbsolutePath();
            File amrFile = new File(parentDir + "/" + name.trim() + ".amr");
            File mp3File = new File(parentDir + "/" + name.trim() + ".mp3");
            File threeGPPFile = new File(parentDir + "/" + name.trim() + ".3gpp");
            if (amrFile.exists() || mp3File.exists() || threeGPPFile.exists()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean tempFileExists(Context context, String name, String extension) {
        String path = getCacheDirPath(context) + "/" + name.trim() + extension;
        return new File(path).exists();
    }

    /**
     * Scan callback; the result is ignored.
     */
    private static void onScanCompleted(String path, Uri uri) {
    }

    /**
     * Adds a separator only when parentDir lacks a trailing one and inserts the dot, so extension
     * comes without one: ("/a", "rec", "mp3") gives "/a/rec.mp3", and an empty parentDir gives
     * "/rec.mp3".
     */
    public static String buildPath(String parentDir, String name, String extension) {
        String separator = File.separator;
        if (parentDir.endsWith(separator)) {
            return parentDir + name + "." + extension;
        }
        return parentDir + separator + name + "." + extension;
    }

    /**
     * Rejects names containing . , / \ @ # : * & or the character with code 12290; an empty name
     * passes.
     */
    public static boolean hasIllegalChar(String name) {
        int len = name.length();
        for (int i = 0; i < len; ++i) {
            char c = name.charAt(i);
            if (c == '.' || c == ',' || c == '/' || c == '\\' || c == '@' || c == '#' || c == ':' || c == '*' || c == '&' || c == 12290) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for null input, an existing target, a failed rename or a SecurityException. The
     * new name keeps the old extension.
     */
    public static String renameFile(Context context, String path, String newName) {
        if (path != null && newName != null) {
            File file = new File(path);
            // Keeps the old directory and extension, e.g. "/d/a.amr" renamed to "b" becomes
            // "/d/b.amr".
            String newPath = buildPath(getParentPath(path), newName, getExtensionOf(path));
            if (new File(newPath).exists()) {
                return null;
            }
            // Read before renaming, since the old path no longer exists afterwards.
            boolean isFile = file.isFile();
            try {
                if (file.renameTo(new File(newPath))) {
                    if (isFile) {
                        // The old path is scanned too so the media store can drop its entry;
                        // directories skip this.
                        scanMediaFile(context, path);
                    }
                    scanMediaFile(context, newPath);
                    return newPath;
                }
            } catch (SecurityException e) {
                return null;
            }
        }
        return null;
    }

    private static void scanMediaFile(Context context, String path) {
        if (path == null) {
            return;
        }
        // A null MIME type lets the scanner infer the type from the file extension.
        MediaScannerConnection.scanFile(context, new String[] {path}, null, RecordFiles::onScanCompleted);
    }
}

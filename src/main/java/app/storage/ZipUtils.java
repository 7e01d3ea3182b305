/*
 * Packs a file or directory tree into a sibling .zip and unpacks a .zip beside itself. zipFile
 * hands the tree to the recursive addToZip, which writes each directory entry with a trailing
 * separator before its children and skips hidden files. unzip writes entries only after
 * safeZipEntryFile confirms each resolves inside the output directory, then picks its result from
 * BackupManager.backupDirPath.
 */
package app.storage;

import app.backup.BackupManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class ZipUtils {
    /**
     * Null is ignored and close failures are swallowed, so cleanup in finally blocks never
     * replaces the method's result.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    public static File safeZipEntryFile(File outputDir, ZipEntry entry) throws IOException {
        // Comparing canonical paths catches ../ segments and symbolic links; the added separator
        // keeps a sibling like /out2 from passing for /out, and an entry resolving to the
        // directory itself is rejected too.
        File file = new File(outputDir.getPath(), entry.getName());
        String targetPath = outputDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(targetPath + File.separator)) {
            throw new IOException("fail: " + entry.getName());
        }
        return file;
    }

    /**
     * Extracts beside the zip file and returns null for anything that is not an existing .zip
     * file, and when an IOException stops extraction.
     */
    public static File unzip(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        if (!file.getName().endsWith(".zip")) {
            return null;
        }
        ZipInputStream zipIn = null;
        File result = null;
        File tempDir = null;
        try {
            tempDir = file.getParentFile();
            byte[] buffer = new byte[1024];
            zipIn = new ZipInputStream(new FileInputStream(file));
            ZipEntry entry = zipIn.getNextEntry();
            while (entry != null) {
                // A rejected entry throws, so unzip returns null, with entries already written
                // left on disk.
                File entryFile = safeZipEntryFile(tempDir, entry);
                // Directory entries end with the separator; file entries get no parent creation,
                // so their directory must come earlier in the archive, as addToZip writes it.
                if (entry.getName().endsWith(File.separator)) {
                    if (!entryFile.exists()) {
                        entryFile.mkdirs();
                    }
                    entry = zipIn.getNextEntry();
                    continue;
                }
                FileOutputStream fos = new FileOutputStream(entryFile);
                try {
                    int len;
                    while ((len = zipIn.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                } finally {
                    closeQuietly(fos);
                }
                entry = zipIn.getNextEntry();
            }
            zipIn.closeEntry();
        } catch (IOException e) {
            return null;
        } finally {
            closeQuietly(zipIn);
        }
        // If the backup directory holds several subdirectories, the last one listFiles returns
        // wins, and that order is not fixed.
        String backupDirPath = BackupManager.backupDirPath;
        File backupDir = new File(backupDirPath);
        if (backupDir.exists()) {
            File[] files = backupDir.listFiles();
            if (files != null && files.length != 0) {
                for (File backupFile : files) {
                    if (backupFile.isDirectory()) {
                        result = backupFile;
                    }
                }
            }
        }
        if (result == null) {
            String fileName = file.getName();
            int dotIndex = fileName.lastIndexOf('.');
            // Fallback: "backup.zip" in /d gives /d/backup; the name always has a dot because it
            // ended in .zip.
            result = new File(tempDir, fileName.substring(0, dotIndex));
        }
        return result;
    }

    public static File zipFile(File file) {
        ZipOutputStream zos = null;
        FileOutputStream fos = null;
        File zipFile = null;
        try {
            // The archive sits beside the source, e.g. /d/data becomes /d/data.zip, and entry
            // names start with the source's own name.
            zipFile = new File(file + ".zip");
            fos = new FileOutputStream(zipFile);
            zos = new ZipOutputStream(fos);
            addToZip(file, file.getName(), zos);
        } catch (Throwable th) {
            closeQuietly(zos);
            closeQuietly(fos);
            return zipFile;
        }
        closeQuietly(zos);
        closeQuietly(fos);
        return zipFile;
    }

    private static void addToZip(File file, String fileName, ZipOutputStream zos) throws IOException {
        String withSlash;
        // A hidden directory is dropped with everything inside it.
        if (file.isHidden()) {
            return;
        }
        if (file.isDirectory()) {
            withSlash = File.separator;
            if (fileName.endsWith(withSlash)) {
                zos.putNextEntry(new ZipEntry(fileName));
            } else {
                zos.putNextEntry(new ZipEntry(fileName + withSlash));
            }
            zos.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addToZip(child, fileName + File.separator + child.getName(), zos);
                }
            }
            return;
        }
        // A path that is neither file nor directory is created empty and stored as an empty entry.
        if (!file.isFile()) {
            file.createNewFile();
        }
        FileInputStream fis = new FileInputStream(file);
        try {
            zos.putNextEntry(new ZipEntry(fileName));
            byte[] buffer = new byte[1024];
            int len;
            while ((len = fis.read(buffer)) >= 0) {
                zos.write(buffer, 0, len);
            }
        } finally {
            fis.close();
        }
    }
}

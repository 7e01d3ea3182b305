/*
 * A plain holder filled through setters: the archive file, its display name, a time value and a
 * size string that is already formatted.
 */
package cn.fenvaro.tools.soundmeter.models;

import java.io.File;

/** One local backup archive as the restore list shows it. */
public class RestoreModel {
    private File file;
    private String fileName;
    private long time;
    /**
     * Kept as ready-made text, so it cannot be sorted or summed as a byte count.
     */
    private String fileSize;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }
}

/*
 * Measures a file or a whole directory tree in bytes and formats the total with two decimals, in a
 * unit chosen by blockSize. getFileSize picks either the recursive directory walk or the
 * single-file length. Any exception during the walk is printed and leaves the total at zero,
 * because the assignment never happens.
 */
package app.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public abstract class FileSizeCalculator {

    /**
     * blockSize 1 to 4 selects bytes, KB, MB or GB in powers of 1024. For example, 1536 bytes with
     * blockSize 2 gives 1.5, formatted as "1.50"; any other blockSize yields "0.00".
     */
    private static String formatSize(long size, int blockSize) {
        String fileSizeString = "0.00";
        NumberFormat df = new DecimalFormat("0.00");
        switch (blockSize) {
            case 4:
                fileSizeString = df.format(size / 1073741824.0);
                break;
            case 3:
                fileSizeString = df.format(size / 1048576.0);
                break;
            case 2:
                fileSizeString = df.format(size / 1024.0);
                break;
            case 1:
                fileSizeString = df.format((double) size);
                break;
        }
        return fileSizeString;
    }

    public static String getFileSize(String path, int blockSize) {
        File file = new File(path);
        long size = 0;
        try {
            if (file.isDirectory()) {
                size = getDirectorySize(file);
            } else {
                size = getFileLength(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatSize(size, blockSize);
    }

    private static long getFileLength(File file) throws IOException {
        long size = 0;
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                size = fis.getChannel().size();
            }
        } else {
            // A missing path is created as an empty file and counted as 0 bytes.
            file.createNewFile();
        }
        return size;
    }

    private static long getDirectorySize(File file) throws IOException {
        long size = 0;
        File flist[] = file.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirectorySize(flist[i]);
            } else {
                size = size + getFileLength(flist[i]);
            }
        }
        return size;
    }
}

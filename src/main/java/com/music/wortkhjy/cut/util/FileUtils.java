package com.music.wortkhjy.cut.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers for the saved works and the temporary files.
 */
public class FileUtils {

    /**
     * Creates the folder and its parents; true when it exists afterwards.
     */
    public static boolean createDir(String path) {
        File dir = new File(path);
        // Also true when the folder already existed; false when a plain file has that name.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * A null path deletes nothing and gives false.
     */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    /**
     * Moves the file to the new path and returns the file now on disk (the old one if the move
     * failed).
     */
    public static File renameFile(String oldPath, String newPath) {
        File oldFile = new File(oldPath);
        File newFile = new File(newPath);
        // renameTo can fail, for example across storage volumes, so compare the returned path with
        // newPath.
        return oldFile.renameTo(newFile) ? newFile : oldFile;
    }

    public static long getFileSize(File file) {
        // 0 for a file that doesn't exist.
        return file.length();
    }

    /**
     * A name from the current time to the millisecond, e.g. 20240101120000123.
     */
    public static String createFileName() {
        // Two calls within the same millisecond give the same name.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date());
    }
}

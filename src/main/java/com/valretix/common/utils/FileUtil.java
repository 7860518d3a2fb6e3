package com.valretix.common.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File system helpers for the SDK's cache directories.
 */
public class FileUtil {

    private static final String TAG = "ValretixAds_FileUtil";

    /**
     * Makes sure the directory exists. Returns false when the path is a file or cannot be created.
     */
    public static boolean createOrExistsDir(String dirPath) {
        if (dirPath == null || dirPath.length() == 0) {
            return false;
        }
        File dir = new File(dirPath);
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    public static List<File> listFilesInDir(String dirPath, boolean isRecursive) {
        if (dirPath == null) {
            return null;
        }
        return listFilesInDir(new File(dirPath), isRecursive);
    }

    /**
     * The files and directories in dir (and, when recursive, in its sub-directories); null when dir
     * is not a directory.
     */
    public static List<File> listFilesInDir(File dir, boolean isRecursive) {
        if (dir == null || !dir.isDirectory()) {
            return null;
        }
        List<File> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                list.add(file);
                if (isRecursive && file.isDirectory()) {
                    List<File> children = listFilesInDir(file, true);
                    if (children != null) {
                        list.addAll(children);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Deletes everything inside the directory, keeping the directory itself.
     */
    public static boolean deleteFilesInDir(String dirPath) {
        if (dirPath == null) {
            return false;
        }
        File dir = new File(dirPath);
        if (!dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return false;
        }
        boolean result = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                result &= deleteFile(file);
            }
        }
        return result;
    }

    private static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteFile(child);
                }
            }
        }
        boolean deleted = file.delete();
        if (!deleted) {
            LogUtil.w(TAG, "failed to delete " + file.getAbsolutePath());
        }
        return deleted;
    }
}

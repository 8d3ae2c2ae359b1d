/*
 * Builds app-specific cache and file paths and creates files and directories under them. Each
 * getter prefers external app storage when SDCardUtils reports it as enabled. If the external
 * directory is unavailable, it falls back to internal storage. Every returned path is absolute and
 * ends with a separator. Overloads without a Context use the application from Utils.getApp().
 * createDirectory and the two-argument createFile resolve names through getFilePath, while the
 * one-argument createFile takes a full path.
 */
package com.dalvatra.lib.util;

import android.content.Context;

import com.blankj.utilcode.util.SDCardUtils;
import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.log.ILogger;

import java.io.File;
import java.io.IOException;

public final class StorageUtil {

    /**
     * dirName is resolved as a subfolder of getFilePath, for example "logs" becomes
     * ".../files/logs/". The File is returned even when mkdirs fails, so it may not exist.
     */
    public static File createDirectory(String dirName) {
        File directory = new File(getFilePath(dirName));
        if (!directory.exists()) {
            if (directory.mkdirs()) {
                ILogger.getLogger(ILogger.UTIL_MODULE).debug("create directory success");
            } else {
                ILogger.getLogger(ILogger.UTIL_MODULE).error("create directory failed");
            }
        } else {
            ILogger.getLogger(ILogger.UTIL_MODULE).info("directory already exists");
        }
        return directory;
    }

    public static File createFile(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            try {
                // The result of mkdirs is ignored; a failure shows up later when createNewFile
                // throws. If the path has no parent, getParentFile() is null and the resulting
                // exception is caught below, so null is returned.
                file.getParentFile()
                        .mkdirs();
                if (file.createNewFile()) {
                    ILogger.getLogger(ILogger.UTIL_MODULE).debug("create file success");
                } else {
                    // createNewFile returns false when the file has appeared since the exists
                    // check.
                    ILogger.getLogger(ILogger.UTIL_MODULE).debug("file already exits");
                }
            } catch (IOException e) {
                ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
                file = null;
            } catch (Exception e) {
                ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
                file = null;
            }
        } else {
            ILogger.getLogger(ILogger.UTIL_MODULE).info("file already exists");
        }
        return file;
    }

    /**
     * Returns the external cache directory when storage is enabled, otherwise the internal one,
     * with a trailing separator.
     */
    public static String getCachePath() {
        if (SDCardUtils.isSDCardEnableByEnvironment()) {
            return getCachePathExternal();
        } else {
            return getCachePathInternal();
        }
    }

    public static String getCachePathExternal() {
        String path;
        File externalCacheDir = Utils.getApp()
                .getExternalCacheDir();
        // getExternalCacheDir gives null when shared storage is not currently available, so the
        // internal cache is used instead.
        if (externalCacheDir != null) {
            path = externalCacheDir.getAbsolutePath() + File.separator;
        } else {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("get cache path external error,get internal instead");
            path = getCachePathInternal();
        }
        return path;
    }


    public static String getCachePathInternal() {
        return getCachePathInternal(Utils.getApp());
    }

    public static String getCachePathInternal(Context context) {
        return context.getCacheDir()
                .getAbsolutePath() + File.separator;
    }

    public static String getFilePath(String subFolder) {
        return getFilePath(Utils.getApp(), subFolder);
    }

    /**
     * For subFolder "logs" the result is "<files dir>/logs/". A null subFolder gives the files
     * directory itself, with a trailing separator.
     */
    public static String getFilePath(Context context, String subFolder) {
        if (SDCardUtils.isSDCardEnableByEnvironment()) {
            return getFilePathExternal(context, subFolder);
        } else {
            return getFilePathInternal(context, subFolder);
        }
    }

    public static String getFilePathExternal(String subFolder) {
        return getFilePathExternal(Utils.getApp(), subFolder);
    }

    public static String getFilePathExternal(Context context, String subFolder) {
        String path;
        // Passing null asks for the root of the app's external files directory. This is null when
        // shared storage is unavailable.
        File externalFileDirs = context.getExternalFilesDir(null);
        if (externalFileDirs != null) {
            if (subFolder != null) {
                path = externalFileDirs.getAbsolutePath() + File.separator + subFolder + File.separator;
            } else {
                path = externalFileDirs.getAbsolutePath() + File.separator;
            }
        } else {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("get file path external error,get internal instead");
            // The fallback uses the application from Utils.getApp(), not the context passed in.
            path = getFilePathInternal(subFolder);
        }
        return path;
    }

    public static String getFilePathInternal(String subFolder) {
        return getFilePathInternal(Utils.getApp(), subFolder);
    }

    public static String getFilePathInternal(Context context, String subFolder) {
        String path;
        if (subFolder != null) {
            path = context.getFilesDir()
                    .getAbsolutePath() + File.separator + subFolder + File.separator;
        } else {
            path = context.getFilesDir()
                    .getAbsolutePath() + File.separator;
        }
        return path;
    }

    /**
     * The directory is created or confirmed first, so createNewFile does not fail for a missing
     * parent. A false result from createNewFile is logged, but the File is still returned.
     */
    public static File createFile(String dirName, String fileName) {
        createDirectory(dirName);
        File file = new File(getFilePath(dirName), fileName);
        if (!file.exists()) {
            try {
                if (file.createNewFile()) {
                    ILogger.getLogger(ILogger.UTIL_MODULE).debug("create file success");
                } else {
                    ILogger.getLogger(ILogger.UTIL_MODULE).error("create file failed");
                }
            } catch (IOException e) {
                ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
                file = null;
            } catch (Exception e) {
                ILogger.getLogger(ILogger.UTIL_MODULE).warn(e.toString());
                file = null;
            }
        } else {
            ILogger.getLogger(ILogger.UTIL_MODULE).info("file already exists");
        }
        return file;
    }
}

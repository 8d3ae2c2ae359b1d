/*
 * Wraps a DiskLruCache that holds one value per entry, keeping one wrapper per directory path in a
 * static map so that callers for a path share one open cache. getInstance fills in defaults, then
 * the private constructor opens the cache and ends the process if opening fails. Each public read
 * and write first turns the caller's key into a lowercase MD5 hex string. Writes go through a
 * cache editor, which is committed on success and aborted on an exception.
 */
package com.dalvatra.lib.util;

import androidx.collection.SimpleArrayMap;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.StringUtils;
import com.dalvatra.lib.log.ILogger;
import com.dalvatra.lib.util.disklrucache.DiskLruCache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * 缓存通用工具类
 */

public class DiskCacheUtil {
    /**
     * 默认的版本号
     */
    private static final int CACHE_VERSION = 100;
    /**
     * 默认的缓存最大值
     */
    private static final long MAX_CACHE_SIZE = 250 * 1024 * 1024;
    /**
     * 按目录缓存的实例
     */
    private static final SimpleArrayMap<String, DiskCacheUtil> CACHE_MAP = new SimpleArrayMap<>();

    /**
     * This is assigned only in the constructor, and a failed open exits the process there, so the
     * methods use it without a null check.
     */
    private DiskLruCache diskCache;

    private DiskCacheUtil(String path, final long cacheMaxSize, final int cacheVersion) {
        try {
            // A value count of 1 means each entry holds a single file, which is why every read and
            // write below uses index 0.
            diskCache = DiskLruCache.open(new File(path), cacheVersion, 1, cacheMaxSize);
        } catch (IOException e) {
            // A cache that cannot be opened is treated as fatal: the user sees a toast and the
            // process exits with status 1.
            ToastUtil.showShort(R.string.disk_cache_not_enough);
            ILogger.getLogger(ILogger.UTIL_MODULE).error("DiskCacheLib", e);
            // 缓存无法打开时给出提示并退出应用
            System.exit(1);
        }
    }

    /**
     * A failing abort is only printed, so a failed write does not throw out of putBytes, putString
     * or putFile.
     */
    private void abort(DiskLruCache.Editor editor) {
        if (editor != null) {
            try {
                editor.abort();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static DiskCacheUtil getInstance() {
        return getInstance(StorageUtil.getCachePathInternal() + "file", MAX_CACHE_SIZE, CACHE_VERSION);
    }

    private String getKey(String key) {
        // Any key, such as a full URI, maps to 32 lowercase hex characters. Callers may therefore
        // pass keys containing any characters, and two keys with the same MD5 share one entry.
        return EncryptUtils.encryptMD5ToString(key).toLowerCase();
    }

    public boolean deleteFile(String uri) {
        final DiskLruCache diskLruCache = diskCache;

        // A closed cache gives false with a warning instead of an exception; otherwise the result
        // is what remove reports for the hashed key.
        if (diskLruCache.isClosed()) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("disk cache was closed");
            return false;
        }

        try {
            return diskLruCache.remove(getKey(uri));
        } catch (IOException e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("get file failed", e);
        }
        return false;
    }

    public byte[] getBytes(String key) {
        try {
            DiskLruCache.Value value = diskCache.get(getKey(key));
            if (value == null) {
                return null;
            }

            // readByte does not close the stream, so it is closed here.
            try (FileInputStream in = new FileInputStream(value.getFile(0))) {
                return IOUtils.readByte(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 具体的文件
     */
    public File getFile(String uri) {
        final DiskLruCache diskLruCache = diskCache;

        if (diskLruCache.isClosed()) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("disk cache was closed");
            return null;
        }

        try {
            DiskLruCache.Value value = diskLruCache.get(getKey(uri));
            // The returned file sits under the cache directory; null means either no entry or a
            // read error.
            return value == null ? null : value.getFile(0);
        } catch (IOException e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("get file failed", e);
        }
        return null;
    }

    public FileInputStream getFileInputStream(String uri) {
        final DiskLruCache diskLruCache = diskCache;

        if (diskLruCache.isClosed()) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("disk cache was closed");
            return null;
        }

        try {
            DiskLruCache.Value value = diskLruCache.get(getKey(uri));
            // The caller owns the returned stream and must close it.
            return value == null ? null : new FileInputStream(value.getFile(0));
        } catch (IOException e) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("get file failed", e);
        }
        return null;
    }

    public String getString(String key) {
        try {
            DiskLruCache.Value value = diskCache.get(getKey(key));
            if (value == null) {
                return null;
            }

            return value.getString(0);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void putBytes(String key, byte[] values) {
        DiskLruCache.Editor editor = null;
        OutputStream outputStream = null;
        try {
            // A null editor ends the call with nothing stored. Any exception aborts the edit so
            // that no half-written value is committed, and the output stream is closed either way.
            editor = diskCache.edit(getKey(key));
            if (editor == null) {
                return;
            }
            outputStream = editor.newOutputStream(0);
            outputStream.write(values);
            outputStream.flush();
            editor.commit();
        } catch (Exception e) {
            abort(editor);
        } finally {
            IOUtils.close(outputStream);
        }
    }

    public void putFile(String key, File file) {
        final DiskLruCache diskLruCache = diskCache;

        if (diskLruCache.isClosed()) {
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("disk cache was closed");
            return;
        }

        DiskLruCache.Editor editor = null;
        try {
            editor = diskLruCache.edit(getKey(key));
            // Unlike putBytes and putString, this path checks for a closed cache first and flushes
            // the cache after the commit.
            IOUtils.copy(file, editor.newOutputStream(0));
            editor.commit();
            diskLruCache.flush();
        } catch (Exception e) {
            abort(editor);
            ILogger.getLogger(ILogger.UTIL_MODULE).warn("put file failed", e);
        }
    }

    public void putString(String key, String value) {
        DiskLruCache.Editor editor = null;
        BufferedWriter writer = null;
        try {
            editor = diskCache.edit(getKey(key));
            if (editor == null) {
                return;
            }

            OutputStream outputStream = editor.newOutputStream(0);
            // The writer encodes with the platform default charset, and closing it in finally also
            // closes the editor's stream.
            writer = new BufferedWriter(new OutputStreamWriter(outputStream));
            writer.write(value);
            writer.flush();
            editor.commit();
        } catch (Exception e) {
            abort(editor);
        } finally {
            IOUtils.close(writer);
        }
    }

    public static DiskCacheUtil getInstance(String path) {
        return getInstance(path, MAX_CACHE_SIZE, CACHE_VERSION);
    }

    public static DiskCacheUtil getInstance(String path, long size) {
        return getInstance(path, size, CACHE_VERSION);
    }

    public static synchronized DiskCacheUtil getInstance(String path, long size, int version) {
        // A blank path falls back to the internal cache directory plus "file". A size or version
        // of zero or less falls back to 250 * 1024 * 1024 = 262,144,000 bytes and to 100.
        if (StringUtils.isSpace(path)) {
            path = StorageUtil.getCachePathInternal() + "file";
        }
        if (size <= 0) {
            size = MAX_CACHE_SIZE;
        }
        if (version <= 0) {
            version = CACHE_VERSION;
        }

        // The map is keyed by the path after defaulting, so the first call for a path fixes its
        // size and version; later calls with other values get the existing instance. The method is
        // synchronized, so two threads cannot open the same directory twice.
        DiskCacheUtil cacheUtil = CACHE_MAP.get(path);
        if (cacheUtil == null) {
            cacheUtil = new DiskCacheUtil(path, size, version);
            CACHE_MAP.put(path, cacheUtil);
        }

        return cacheUtil;
    }
}

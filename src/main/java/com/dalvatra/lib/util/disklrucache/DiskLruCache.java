/*
 * Keeps an access-ordered map of entry sizes in memory that mirrors the files in one directory,
 * along with a running byte total. open checks a version file, then either wipes the directory or
 * rebuilds the map from the files it finds; get, edit, remove and flush then work on that map
 * under the instance lock. An Editor writes to .tmp files, and commit renames them over the clean
 * files, then removes the least recently used entries until the total fits.
 */
package com.dalvatra.lib.util.disklrucache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 有容量上限的磁盘 LRU 缓存：每个 key 对应 valueCount 个文件（key.0、key.1 …），
 * 超出 maxSize 时删除最久未用的条目。条目的使用顺序以文件修改时间保存，重启后恢复；
 * 版本号或 valueCount 变化时清空目录。
 */
public final class DiskLruCache {

    /**
     * Holds "appVersion,valueCount"; its name has no dot, so load keeps it.
     */
    private static final String VERSION_FILE = "version";
    private static final String TEMP_SUFFIX = ".tmp";
    /**
     * Keys can't contain a dot, so the last dot in a file name always splits the key from its
     * index.
     */
    private static final Pattern KEY = Pattern.compile("[a-z0-9_-]{1,120}");

    private final File directory;
    private final int valueCount;
    /**
     * Byte limit, enforced after each commit and on flush.
     */
    private final long maxSize;
    /**
     * key -> bytes, in access order: the first entry is the least recently used.
     */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Keys that have an open Editor; such a key can't be edited a second time or removed.
     */
    private final Set<String> editing = new HashSet<>();
    /**
     * Sum of the byte lengths held in entries.
     */
    private long size;

    private DiskLruCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Rejects a zero or negative valueCount or maxSize and creates the directory if needed.
     * Existing files are loaded only when the version file holds exactly the same pair, e.g. "3,2"
     * for app version 3 with two values per key.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize)
            throws IOException {
        if (valueCount <= 0 || maxSize <= 0) {
            throw new IllegalArgumentException("valueCount and maxSize must be positive");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("can't create cache directory " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
        File versionFile = new File(directory, VERSION_FILE);
        String version = appVersion + "," + valueCount;
        if (versionFile.exists()
                && version.equals(new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8))) {
            cache.load();
        } else {
            // A mismatch, or a missing version file, deletes everything in the directory,
            // including the old version file, before the current one is written.
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            Files.write(versionFile.toPath(), version.getBytes(StandardCharsets.UTF_8));
        }
        return cache;
    }

    /**
     * Reads the complete entries back in their order of last use; unfinished edits are dropped.
     */
    private void load() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Map<String, List<File>> found = new HashMap<>();
        for (File file : files) {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            // Leftover .tmp files from edits that were never committed are deleted, as are names
            // with no dot or a leading dot; the version file is the one dotless name kept.
            if (name.endsWith(TEMP_SUFFIX) || dot <= 0) {
                if (!name.equals(VERSION_FILE)) {
                    file.delete();
                }
                continue;
            }
            // e.g. "avatar.1" gives the key "avatar".
            String key = name.substring(0, dot);
            List<File> values = found.get(key);
            if (values == null) {
                values = new ArrayList<>();
                found.put(key, values);
            }
            values.add(file);
        }
        List<Map.Entry<String, List<File>>> complete = new ArrayList<>();
        for (Map.Entry<String, List<File>> entry : found.entrySet()) {
            // An entry missing any of its valueCount files can't be read whole, so its files go.
            if (entry.getValue().size() == valueCount) {
                complete.add(entry);
            } else {
                for (File file : entry.getValue()) {
                    file.delete();
                }
            }
        }
        // Sorted by each entry's newest file time, oldest first, so the least recently used key is
        // inserted first. A key with files touched at 100 and 250 counts as 250 and comes after a
        // key whose newest file is at 200.
        complete.sort((a, b) -> Long.compare(lastUsed(a.getValue()), lastUsed(b.getValue())));
        for (Map.Entry<String, List<File>> entry : complete) {
            long length = 0;
            for (File file : entry.getValue()) {
                length += file.length();
            }
            entries.put(entry.getKey(), length);
            size += length;
        }
    }

    private static long lastUsed(List<File> files) {
        long time = 0;
        for (File file : files) {
            time = Math.max(time, file.lastModified());
        }
        return time;
    }

    private File cleanFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File tempFile(String key, int index) {
        return new File(directory, key + "." + index + TEMP_SUFFIX);
    }

    private static void validateKey(String key) {
        if (!KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("keys must match [a-z0-9_-]{1,120}: " + key);
        }
    }

    /**
     * Nothing closes this cache: it stays open for the process.
     */
    public boolean isClosed() {
        return false;
    }

    /**
     * The entry's values, or null when there is none; the read makes it the most recently used.
     */
    public synchronized Value get(String key) throws IOException {
        validateKey(key);
        // This get moves the key to the end of the access-ordered map, and the file times are set
        // to match so the next load keeps that order.
        if (entries.get(key) == null) {
            return null;
        }
        File[] files = new File[valueCount];
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            files[i] = cleanFile(key, i);
            files[i].setLastModified(now);
        }
        return new Value(files);
    }

    /**
     * An editor for the entry, or null while another edit of the same key is open.
     */
    public synchronized Editor edit(String key) throws IOException {
        validateKey(key);
        // add returns false when the key is already being edited.
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    public synchronized boolean remove(String key) throws IOException {
        validateKey(key);
        Long length = entries.get(key);
        // An entry under edit stays where it is, and remove reports false.
        if (length == null || editing.contains(key)) {
            return false;
        }
        for (int i = 0; i < valueCount; i++) {
            File file = cleanFile(key, i);
            if (file.exists() && !file.delete()) {
                throw new IOException("failed to delete " + file);
            }
        }
        entries.remove(key);
        size -= length;
        return true;
    }

    /**
     * Brings the cache back under its size limit.
     */
    public synchronized void flush() throws IOException {
        trimToSize();
    }

    private void trimToSize() throws IOException {
        // Walks a copy of the keys in LRU order, because remove changes the map; remove skips
        // entries under edit, and the walk moves on to the next key.
        Iterator<String> keys = new ArrayList<>(entries.keySet()).iterator();
        while (size > maxSize && keys.hasNext()) {
            remove(keys.next());
        }
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        String key = editor.key;
        if (!editing.remove(key)) {
            throw new IllegalStateException("edit already completed");
        }
        // A commit counts only if every index has either a new temp file or an earlier clean file;
        // an index left unwritten keeps its old value.
        if (success) {
            for (int i = 0; i < valueCount; i++) {
                if (!tempFile(key, i).exists() && !cleanFile(key, i).exists()) {
                    success = false;
                }
            }
        }
        // On abort or an incomplete commit only the temp files are deleted; clean files from an
        // earlier commit stay.
        if (!success) {
            for (int i = 0; i < valueCount; i++) {
                tempFile(key, i).delete();
            }
            return;
        }
        long length = 0;
        for (int i = 0; i < valueCount; i++) {
            File temp = tempFile(key, i);
            File clean = cleanFile(key, i);
            if (temp.exists()) {
                // The old file is deleted first, since renameTo may fail when the target already
                // exists.
                clean.delete();
                if (!temp.renameTo(clean)) {
                    throw new IOException("failed to commit " + clean);
                }
            }
            length += clean.length();
        }
        // Replaces the old size; e.g. an entry growing from 300 to 500 bytes adds 200 to size. The
        // key also moves to the most recently used end.
        Long old = entries.put(key, length);
        size += length - (old == null ? 0 : old);
        // The committed entry is last in order, so every other entry is tried first; it goes too
        // only if the total still exceeds maxSize when its turn comes.
        trimToSize();
    }

    /**
     * A snapshot of an entry's files.
     */
    public static final class Value {
        private final File[] files;

        private Value(File[] files) {
            this.files = files;
        }

        public File getFile(int index) {
            return files[index];
        }

        public String getString(int index) throws IOException {
            return new String(Files.readAllBytes(files[index].toPath()), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes an entry's values; they replace the old ones on commit.
     */
    public final class Editor {
        private final String key;

        private Editor(String key) {
            this.key = key;
        }

        /**
         * Each call opens the index's temp file afresh, replacing whatever an earlier stream
         * wrote.
         */
        public OutputStream newOutputStream(int index) throws IOException {
            return new FileOutputStream(tempFile(key, index));
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }
}

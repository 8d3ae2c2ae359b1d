/*
 * Checks the disk cache at two levels: DiskCacheUtil storing strings, byte arrays and files under
 * arbitrary keys, and the DiskLruCache beneath it for least-recently-used eviction by total size,
 * survival across a reopen, and one editor per key. Each test gets its own folder from the
 * TemporaryFolder rule, so no two caches share files.
 */
package com.dalvatra.lib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvatra.lib.util.disklrucache.DiskLruCache;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Disk cache: DiskCacheUtil over the LRU cache. */
@RunWith(RobolectricTestRunner.class)
public class DiskCacheUtilTest {

    /**
     * Gives each test fresh directories and deletes them after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keepsStringsBytesAndFiles() throws Exception {
        // The keys hold slashes and a URL, so keys are not limited to plain names.
        DiskCacheUtil cache = DiskCacheUtil.getInstance(folder.newFolder().getPath());
        cache.putString("user/1", "{\"name\":\"a\"}");
        cache.putBytes("bytes", new byte[]{1, 2, 3});
        File source = folder.newFile();
        Files.write(source.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
        cache.putFile("http://host/a.png", source);

        assertEquals("{\"name\":\"a\"}", cache.getString("user/1"));
        assertArrayEquals(new byte[]{1, 2, 3}, cache.getBytes("bytes"));
        assertEquals("file body", new String(Files.readAllBytes(cache.getFile("http://host/a.png").toPath()),
                StandardCharsets.UTF_8));
        // Deleting an existing key gives true and the string then reads as null; deleting it again
        // finds nothing and gives false.
        assertTrue(cache.deleteFile("user/1"));
        assertNull(cache.getString("user/1"));
        assertFalse(cache.deleteFile("user/1"));
    }

    /**
     * Writes one value into index 0 through an editor and commits it; the stream is closed by
     * try-with-resources before commit, so every byte is written first.
     */
    private static void put(DiskLruCache cache, String key, String value) throws Exception {
        DiskLruCache.Editor editor = cache.edit(key);
        try (OutputStream out = editor.newOutputStream(0)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        }
        editor.commit();
    }

    @Test
    public void evictsTheLeastRecentlyUsedAndSurvivesAReopen() throws Exception {
        File dir = folder.newFolder();
        // The maximum size is 10 bytes with one value per entry, and a, b and c hold 4 bytes each,
        // which makes 12, so adding c must evict one; reading a first leaves b as least recently
        // used, so b goes.
        DiskLruCache cache = DiskLruCache.open(dir, 1, 1, 10);
        put(cache, "a", "1234");
        put(cache, "b", "1234");
        cache.get("a");
        put(cache, "c", "1234");

        assertNull(cache.get("b"));
        assertEquals("1234", cache.get("a").getString(0));

        // Reopening with the same version 1 reads the stored entries back: c is there and b stays
        // evicted, while opening with version 2 finds no c.
        DiskLruCache reopened = DiskLruCache.open(dir, 1, 1, 10);
        assertEquals("1234", reopened.get("c").getString(0));
        assertNull(reopened.get("b"));
        assertNull(DiskLruCache.open(dir, 2, 1, 10).get("c"));
    }

    @Test
    public void oneEditAtATimeAndAbortKeepsTheOldValue() throws Exception {
        DiskLruCache cache = DiskLruCache.open(folder.newFolder(), 1, 1, 100);
        put(cache, "k", "old");
        DiskLruCache.Editor editor = cache.edit("k");
        // While an editor is open on k, a second edit gives null and remove gives false.
        assertNull(cache.edit("k"));
        assertFalse(cache.remove("k"));
        editor.newOutputStream(0).write('x');
        // Abort drops the written x, so the committed value old stays.
        editor.abort();

        assertEquals("old", cache.get("k").getString(0));
    }
}

/*
 * Runs the library's small Android helpers under Robolectric and checks what each one visibly
 * produces: a device id, a file provider URI and the file it serves, cache paths and process
 * names, objects kept in shared preferences, toast text and gravity, a properties file from
 * assets, the activity stack, a list height cap, a delayed handler, generic type lookup and stream
 * copying. Before every test, setUp hands the Robolectric application to Utils. The tests are
 * otherwise independent and can run in any order.
 */
package com.dalvatra.lib.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.Utils;
import com.dalvatra.lib.util.callbacks.HandlerCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Device, storage, process, preferences, toasts, assets config and the small Android helpers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndStorageTest {

    @Before
    public void setUp() {
        // Robolectric makes a fresh application for each test, so every test starts with Utils
        // bound to a new one.
        Utils.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void deviceIdIsGeneratedOnceAndKept() {
        String first = DeviceUtil.getUniqueId();
        assertFalse(first.isEmpty());
        // The second call must return the same string, so the id is kept rather than made again.
        assertEquals(first, DeviceUtil.getUniqueId());
    }

    @Test
    public void theFileProviderServesAFileUnderItsRoots() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "shared.txt");
        Files.write(file.toPath(), "shared".getBytes(StandardCharsets.UTF_8));
        // The expected URI shows the app cache directory mapped under the path name cache, so
        // shared.txt in getCacheDir() becomes .../cache/shared.txt on the JMFileProvider
        // authority.
        Uri uri = FileProvider.getUriForFile(app, JMFileProvider.Companion.getAuthorities(), file);
        assertEquals("content://com.lannorio.unity3dAndroid_lib.jm_tech.file_provider/cache/shared.txt", uri.toString());
        // Reading back through the content resolver checks that the provider opens the real file,
        // and not just that it builds a URI.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertEquals("shared", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void pathsAndProcess() {
        Context app = RuntimeEnvironment.getApplication();
        // The internal cache path is the absolute cache directory with a trailing slash.
        assertEquals(app.getCacheDir().getAbsolutePath() + "/", StorageUtil.getCachePathInternal(app));
        // Under the JVM the current process is a java process, so looking up its own pid gives a
        // name containing java, while pid -1 matches no process and gives null.
        assertTrue(TaskUtil.getProcessName((int) ProcessHandle.current().pid()).contains("java"));
        assertNull(TaskUtil.getProcessName(-1));
    }

    @Test
    public void objectsRoundTripThroughSharedPreferences() {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("entity", 0);
        HashMap<String, Integer> scores = new HashMap<>();
        scores.put("level", 7);
        // The map is stored under the key scores, must read back equal, and reads as null once
        // removed.
        EntityUtil.saveEntity(scores, sp, "scores");

        assertEquals(scores, EntityUtil.readEntity(sp, "scores"));
        EntityUtil.removeEntity(sp, "scores");
        assertNull(EntityUtil.readEntity(sp, "scores"));
    }

    /**
     * Searches depth first for the first TextView in the toast's view, because the text may sit
     * inside a layout; gives null when the tree has no TextView.
     */
    private static CharSequence toastText(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        if (!(view instanceof android.view.ViewGroup)) {
            return null;
        }
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            CharSequence text = toastText(group.getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void toastsShowTheText() {
        ToastUtil.showShort("saved");
        // Idling the main looper runs anything ToastUtil posted there before the latest toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saved", toastText(ShadowToast.getLatestToast().getView()));

        ToastUtil.showShort("on top", Gravity.TOP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("on top", toastText(ShadowToast.getLatestToast().getView()));
        assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void assetsConfigReadsThePropertiesFile() {
        ConfigUtil config = ConfigUtil.getInstance("test-config.properties");
        // A key absent from the file gives null; with several keys the values are joined, so a,
        // missing and b give ab, with the missing key adding nothing.
        assertEquals("https://example.invalid/", config.getProp("domain"));
        assertNull(config.getProp("missing"));
        assertEquals("ab", config.getProp("a", "missing", "b"));
    }

    @Test
    public void activityStackAndListRowCap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // After setup the activity is on ActivityUtil's stack and is found by its class.
        assertTrue(ActivityUtil.hasActivity(Activity.class));

        ListView list = new ListView(activity);
        activity.setContentView(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            rows.add("row " + i);
        }
        // Ten rows are given but the cap is three, so the list should be only as tall as three
        // rows.
        new LimitListViewItem(list, new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows), 3)
                .setAdapter();
        list.measure(0, 0);
        list.layout(0, 0, 100, 2000);
        // Measure, layout and a pre-draw dispatch stand in for a real frame, so row heights exist
        // before the height is checked.
        list.getViewTreeObserver().dispatchOnPreDraw();
        int row = list.getChildAt(0).getHeight();
        // Three rows plus the two dividers between them: with row height h and divider d the
        // expected height is 3h + 2d.
        assertEquals(row * 3 + list.getDividerHeight() * 2, list.getLayoutParams().height);

        // finishAll has to reach the activity built above and mark it finishing.
        ActivityUtil.finishAll();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void weakHandlerDeliversOnlyTheLatestDelayedMessage() {
        List<Integer> handled = new ArrayList<>();
        HandlerCallback callback = (Message msg) -> handled.add(msg.what);
        BaseHandler handler = new BaseHandler(Looper.getMainLooper(), callback);
        // The second delaySend with the same what replaces the first, so after three seconds the
        // callback has run once with 1, not twice.
        handler.delaySend(1, 1000);
        handler.delaySend(1, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(List.of(1), handled);
    }

    /**
     * Base is the generic root whose argument is looked up; Middle binds it to List<K>, and
     * Forwarding hands its own K on through Upper.
     */
    static class Base<T> { }

    static class Middle<K> extends Base<List<K>> { }

    static class Leaf extends Middle<String> { }

    static class Upper<V> extends Base<V> { }

    static class Forwarding<K> extends Upper<K> { }

    static class ForwardingLeaf extends Forwarding<String> { }

    @Test
    public void genericTypeArgumentsAreFoundThroughSubclasses() {
        // For Leaf, Middle<String> resolves Base's T to List<String>, which is a parameterized
        // type, so its type name is compared.
        Type[] types = ClassUtil.INSTANCE.findActualArgumentsType(Leaf.class, Base.class);
        assertEquals("java.util.List<java.lang.String>", types[0].getTypeName());
        // a middle class that hands its own variable on
        assertEquals(String.class, ClassUtil.INSTANCE.findActualArgumentsType(ForwardingLeaf.class, Base.class)[0]);
        // A class that does not extend Base gives null.
        assertNull(ClassUtil.INSTANCE.findActualArgumentsType(String.class, Base.class));
    }

    @Test
    public void streamHelpersCopyAndRead() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copying to a stream moves every byte, and readString reads the same bytes back as text.
        IOUtils.copy(new ByteArrayInputStream("payload".getBytes()), out);
        assertEquals("payload", out.toString());
        assertEquals("payload", IOUtils.readString(new ByteArrayInputStream("payload".getBytes())));
        // the buffered rest that can't be written (a full disk) is an error, not a copy
        assertThrows(java.io.IOException.class, () -> IOUtils.copy(new ByteArrayInputStream("payload".getBytes()), new File("/dev/full")));
    }
}

package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Unity (the engine is not rebuilt here): under Robolectric it starts the application
 * the manifest names, runs an activity as UnityPlayer.currentActivity, and reads one call a line
 * from standard input:
 *
 * <pre>  &lt;class&gt; &lt;method&gt; [JSON array of arguments]</pre>
 *
 * It calls the method by name as Unity does (static, or on one instance per class, as an
 * AndroidJavaObject), hands an interface argument a proxy that prints its calls (as Unity's
 * AndroidJavaProxy), prints what the call returns, and runs Android's main looper, the activities
 * the code starts and their results, while replies are pending. UnityPlayer prints each
 * UnitySendMessage. Start it with example/unity-host.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    /** How long the looper runs with nothing new before the next line is read. */
    private static final long QUIET_MILLIS = 1500;
    /**
     * Upper bound on one runWhilePending, so an activity that never settles cannot stall the next
     * input line.
     */
    private static final long MAX_WAIT_MILLIS = 20_000;

    /**
     * One instance per class, made on the first non-static call and reused after, so state
     * persists between lines.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();
    /** The activities of this app started from the code, newest last. */
    private final List<Launched> running = new ArrayList<>();
    private final PrintStream out;

    public UnityHost() {
        this(System.out);
    }

    /**
     * Lets the output go to a stream other than standard output.
     */
    UnityHost(PrintStream out) {
        this.out = out;
    }

    /**
     * Runs the class through JUnit so the Robolectric runner sets up Android; the exit code is 0
     * only when the run succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * A test method only because Robolectric needs its runner to provide the Android environment.
     */
    @Test
    public void run() throws Exception {
        serve(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Runs the calls read from input, one a line; blank lines and lines starting with # are skipped. */
    public void serve(BufferedReader input) throws Exception {
        // what any device has: an Android id, the app's signing certificate, the manifest's normal
        // permissions granted at install, and a player who allows the phone permission it asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Some code reads Settings.Secure.ANDROID_ID, so it must be set before any call.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The package's signatures, as the package manager reports them to code that reads its own
        // certificate.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
                RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature("308201a2")};
        // setup() takes the activity through create, start and resume, as a running game's
        // activity would be.
        ActivityController<Activity> unity = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = unity.get();
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                call(line);
            } catch (Throwable e) {
                // Method.invoke wraps the method's own exception, so its cause is printed; other
                // errors have no cause and print as they are.
                out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
            // Runs even after an error, since a failing call may already have posted work or
            // started activities.
            runWhilePending();
        }
    }

    private void call(String line) throws Exception {
        // At most three parts, so the spaces inside the JSON argument array stay in it.
        String[] parts = line.split("\\s+", 3);
        Class<?> type = Class.forName(parts[0]);
        JsonArray args = parts.length > 2 ? JsonParser.parseString(parts[2]).getAsJsonArray() : new JsonArray();
        Method method = null;
        // Matches by name and argument count only; among overloads with the same count the last
        // one returned wins.
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(parts[1]) && candidate.getParameterCount() == args.size()) {
                method = candidate;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(parts[0] + "." + parts[1] + " with " + args.size() + " arguments");
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = convert(args.get(i), method.getParameterTypes()[i]);
        }
        Object target = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            target = instances.get(type);
            if (target == null) {
                // A non-static call needs a public no-argument constructor.
                target = type.getConstructor().newInstance();
                instances.put(type, target);
            }
        }
        Object result = method.invoke(target, values);
        // Only void methods print nothing; a null result prints "return: null".
        if (method.getReturnType() != void.class) {
            out.println("return: " + show(result));
        }
    }

    private Object convert(JsonElement value, Class<?> type) {
        if (value.isJsonNull()) {
            return null;
        }
        if (type.isInterface()) {
            // A string argument becomes the proxy's name, so "cb" prints as "proxy cb.onResult:
            // [...]".
            String name = value.isJsonPrimitive() ? value.getAsString() : value.toString();
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    // Object's methods are answered here: equals by identity, hashCode by
                    // identity, toString with the name.
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : name;
                }
                out.println("proxy " + name + "." + method.getName() + ": " + show(args == null ? null : Arrays.asList(args)));
                return null;
            });
        }
        return new Gson().fromJson(value, type);
    }

    private static String show(Object value) {
        if (value instanceof byte[]) {
            // Byte arrays print as UTF-8 text, not as an array reference.
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        if (value instanceof Object[]) {
            return Arrays.toString((Object[]) value);
        }
        return String.valueOf(value);
    }

    /**
     * Runs the main looper in step with real time, starts the activities of this app the code asks
     * for, hands the result of one started for a result back when it finishes, and answers an
     * outside activity's request as a user who backs out of it, until nothing new has happened for
     * a while.
     */
    private void runWhilePending() throws InterruptedException {
        long start = System.currentTimeMillis();
        long lastChange = start;
        int seen = UnityPlayer.messages.size();
        // Example: a call that keeps posting work for 3 s ends 1.5 s after the last change;
        // endless work ends at 20 s.
        while (System.currentTimeMillis() - lastChange < QUIET_MILLIS
                && System.currentTimeMillis() - start < MAX_WAIT_MILLIS) {
            // A non-short-circuit |, so startActivities runs even when the looper is busy.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() | startActivities();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    // the background loopers Robolectric holds, e.g. Play services' handler
                    shadowOf(looper).idle();
                }
            }
            // Moves the looper's clock by 50 ms to match the 50 ms of real sleep below, so delayed
            // messages fire in step with real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A new UnitySendMessage also counts as a change and restarts the quiet period.
            if (busy || UnityPlayer.messages.size() != seen) {
                seen = UnityPlayer.messages.size();
                lastChange = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    private boolean startActivities() {
        boolean started = false;
        List<Intent> answered = new ArrayList<>();
        ShadowActivity.IntentForResult request;
        // A negative request code marks a plain startActivity, which is neither answered nor given
        // a requester.
        while ((request = shadowOf(UnityPlayer.currentActivity).getNextStartedActivityForResult()) != null) {
            started = true;
            answered.add(request.intent);
            // A request is answered to the newest running activity, the one the user would see.
            Activity requester = running.isEmpty() ? UnityPlayer.currentActivity
                    : running.get(running.size() - 1).controller.get();
            if (launch(request.intent, request.requestCode < 0 ? null : requester)) {
                continue;
            }
            if (request.requestCode < 0) {
                out.println("started: " + request.intent);
            } else {
                out.println("cancelled: " + request.intent);
                // An outside app is answered as a user who backed out: RESULT_CANCELED and no
                // data.
                shadowOf(requester).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            }
        }
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            Intent next = intent;
            // Intents already handled as requests above are skipped here, so no activity is
            // started twice.
            if (answered.stream().noneMatch(next::filterEquals)) {
                started = true;
                if (!launch(intent, null)) {
                    out.println("started: " + intent);
                }
            }
        }
        // Iterates over a copy because finished activities are removed from running.
        for (Launched launched : new ArrayList<>(running)) {
            Activity activity = launched.controller.get();
            if (activity.isFinishing()) {
                launched.controller.pause().stop().destroy();
                running.remove(launched);
                if (launched.requester != null) {
                    // The result goes back only after the finished activity is destroyed, as on a
                    // device.
                    shadowOf(launched.requester).receiveResult(launched.request,
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                started = true;
            }
        }
        return started;
    }

    /** An activity of this app, the intent it was started with, and the one that started it for a result, if any. */
    private static final class Launched {
        final ActivityController<? extends Activity> controller;
        final Intent request;
        final Activity requester;

        Launched(ActivityController<? extends Activity> controller, Intent request, Activity requester) {
            this.controller = controller;
            this.request = request;
            this.requester = requester;
        }
    }

    /** Starts an activity of this app, for requester's result if not null; false for another app's. */
    @SuppressWarnings("unchecked")
    private boolean launch(Intent intent, Activity requester) {
        ComponentName component = intent.getComponent();
        // Implicit intents and other apps' activities are not built here.
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return false;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            running.add(new Launched(Robolectric.buildActivity(type, intent).setup(), intent, requester));
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}

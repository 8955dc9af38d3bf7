/*
 * Base for Robolectric tests that reset the library's singletons and static state before each test
 * and make WorkManager run work inline. It also starts a MockWebServer whose dispatcher answers
 * from queues kept per path prefix. Tests point StPrefs at that server, start the app and
 * activities through helpers, and drive the plugin with PluginCall objects. Requests are read back
 * with take or next, and take buffers the requests it passes over in skipped so a later take for
 * another prefix still finds them. After each test the repository's drain executor is shut down
 * before the server stops.
 */
package com.pridalor.capacitor;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the library's hosts: Android (Robolectric), androidx.startup, WorkManager, Capacitor's
 * bridge (the stand-in) and the SDK back end (a MockWebServer on 127.0.0.1, answering 200 unless
 * a test queues another answer).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Path of the subscription request for the app id, person hash and channel that configure
     * stores.
     */
    protected static final String SUBSCRIPTION = "/api/sdk/people/app1/person1/subscriptions/android_push";
    protected Application app;
    protected MockWebServer server;
    /**
     * A concurrent map because the dispatcher runs on MockWebServer's threads while tests add
     * answers from the test thread.
     */
    private final Map<String, Queue<MockResponse>> answers = new ConcurrentHashMap<>();
    /**
     * Requests that take read past while looking for another prefix; only used from the test
     * thread.
     */
    private final List<RecordedRequest> skipped = new ArrayList<>();

    /** The activity Capacitor's bridge runs in: it shows the bridge's WebView. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The WebView is the content frame's only child, which PushTest.webViewUrl and the
            // library's WebView search both rely on.
            setContentView(new WebView(this));
        }
    }

    @Before
    public void startHosts() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric reuses its class loader between tests: each test starts a fresh process.
        fresh(SessionTracker.getInstance());
        fresh(StOperationRepo.getInstance());
        setStatic(StConnectivity.class, "registered", false);
        // Clearing these statics makes androidx.startup and WorkManager initialize again instead
        // of reusing the previous test's instances.
        setStatic(AppInitializer.class, "sInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        // Runnable::run executes WorkManager work synchronously on the enqueuing thread, so
        // enqueued work has run when the call returns.
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Prefixes are tried in map iteration order, which is unspecified, so overlapping
                // prefixes may answer in either order; a prefix whose queue is empty falls through
                // to the next.
                for (Map.Entry<String, Queue<MockResponse>> a : answers.entrySet()) {
                    MockResponse m = r.getPath().startsWith(a.getKey()) ? a.getValue().poll() : null;
                    if (m != null) return m;
                }
                // An unmodified MockResponse answers 200 with an empty body.
                return new MockResponse();
            }
        });
        server.start();
    }

    @After
    public void stopHosts() throws Exception {
        // A drain left running would write into the next test's SharedPreferences mid-reset.
        Field io = StOperationRepo.class.getDeclaredField("io");
        io.setAccessible(true);
        // The executor is read reflectively; shutdown lets already submitted drains finish but
        // accepts no new ones, and the result of awaitTermination is ignored.
        ExecutorService drains = (ExecutorService) io.get(StOperationRepo.getInstance());
        drains.shutdown();
        drains.awaitTermination(20, TimeUnit.SECONDS);
        server.shutdown();
    }

    /** The app's start, as Android runs the library manifest's InitializationProvider. */
    protected void startApp() {
        // The authority must match the one the library manifest declares for
        // InitializationProvider.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.pridalor.capacitor.androidx-startup");
    }

    /** The bridge's activity, created but not started: no session runs. */
    protected HostActivity createActivity() {
        // Only onCreate runs, so no start or resume callback reaches SessionTracker.
        return Robolectric.buildActivity(HostActivity.class).create().get();
    }

    protected ActivityController<HostActivity> startActivity() {
        // setup runs create, start, resume and makes the activity visible, so a session begins.
        return Robolectric.buildActivity(HostActivity.class).setup();
    }

    /** Capacitor's part: a loaded plugin bound to the bridge's activity. */
    protected PridalorSessionPlugin loadPlugin(Activity activity) {
        PridalorSessionPlugin plugin = new PridalorSessionPlugin();
        plugin.setActivity(activity);
        plugin.load();
        return plugin;
    }

    protected static JSObject call(Consumer<PluginCall> method, String options) throws Exception {
        PluginCall c = new PluginCall(new JSObject(options));
        method.accept(c);
        return c.getResolved();
    }

    protected void configure() {
        // Points the library at the mock server with the ids that SUBSCRIPTION and the test paths
        // are built from.
        StPrefs.configure(app, server.url("/").toString(), "app1", "person1", "android_push");
    }

    /** The back end's next answers to paths starting with the prefix; then it answers 200. */
    protected void answer(String pathPrefix, MockResponse... responses) {
        // Answers are appended, so repeated calls for one prefix queue in call order.
        answers.computeIfAbsent(pathPrefix, k -> new ConcurrentLinkedQueue<>()).addAll(List.of(responses));
    }

    protected static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    /** The first request to a path starting with the prefix, in whatever order requests came. */
    protected RecordedRequest take(String pathPrefix) throws Exception {
        // Buffered requests are checked first so one skipped by an earlier take is not lost;
        // removing inside the loop is safe because the method returns at once.
        for (RecordedRequest r : skipped) {
            if (r.getPath().startsWith(pathPrefix)) {
                skipped.remove(r);
                return r;
            }
        }
        RecordedRequest r;
        while (!(r = next()).getPath().startsWith(pathPrefix)) skipped.add(r);
        return r;
    }

    /** The next request in the order it came. */
    protected RecordedRequest next() throws Exception {
        // Waits up to 10 seconds; a null result fails the test with "no request".
        RecordedRequest r = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no request", r);
        return r;
    }

    /** The operation queue as the library stores it, e.g. as an earlier run left it. */
    protected void queue(String json) {
        // apply updates the in-memory preferences at once and writes to disk later, so the library
        // sees the queue immediately.
        StPrefs.get(app).edit().putString("op_queue_v1", json).apply();
    }

    protected JSONArray queued() throws Exception {
        // A missing key reads as an empty array.
        return new JSONArray(StPrefs.get(app).getString("op_queue_v1", "[]"));
    }

    protected static JSONObject body(RecordedRequest r) throws Exception {
        return new JSONObject(r.getBody().readUtf8());
    }

    private static void fresh(Object singleton) throws Exception {
        // A throwaway instance built with the private no-arg constructor supplies the initial
        // field values.
        Constructor<?> c = singleton.getClass().getDeclaredConstructor();
        c.setAccessible(true);
        Object clean = c.newInstance();
        for (Field f : singleton.getClass().getDeclaredFields()) {
            // A Runnable field is bound to its own instance: the singleton keeps its own.
            if (Modifier.isStatic(f.getModifiers()) || f.getType() == Runnable.class) continue;
            f.setAccessible(true);
            // Values are copied by reference, so the singleton takes over the throwaway instance's
            // collections or executors.
            f.set(singleton, f.get(clean));
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared in c itself; a wrong name throws
        // NoSuchFieldException and fails the setup.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}

package com.dordedex.snapcam;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.crash.AppUtils;
import app.home.resource.HomeResourceUtils;
import app.resource.ResourceUtils;
import attribution.user.UserTypeStore;
import kotlin.Lazy;

/**
 * Each test's end, in the one sandbox that the tests of a configuration share: the screens left open are
 * destroyed, the app's threads are waited for until none is at work, and the app singletons that would
 * outlive the test (download maps, lazily built clients, the user type, FileProvider's path cache, the click
 * guard) start afresh, as in a new process. Run by {@link AppTestRunner} before Robolectric tears the
 * application down.
 */
public class AppTestLifecycle extends DefaultTestLifecycle {
    /** The app's lazily built clients, by owner class and the field that holds the Lazy. */
    private static final String[][] LAZY_CLIENTS = {
            {"app.api.ApiClient", "service$delegate"},
            {"app.subscribe3.ApiHolder", "apiLazy"},
            {"app.subscribe.HomeResourceManager", "api$delegate"},
            {"app.download.DownloadApiProvider", "api$delegate"},
            {"app.oss.ImageUploader", "client$delegate"},
    };
    /** Each client's Lazy with its initializer and unset value, as the class built it. */
    private static final Map<Lazy<?>, Object[]> unbuilt = new HashMap<>();
    private static final Set<Activity> open = new LinkedHashSet<>();
    private static final Set<Activity> started = new HashSet<>();
    private static final Set<Activity> resumed = new HashSet<>();
    /** Threads still at work when a test's wait ran out: reported once, not waited for again. */
    private static final Set<Thread> stuck = new HashSet<>();

    /** Made before the application is created: the clients are read before the app can build them. */
    public AppTestLifecycle() throws ReflectiveOperationException {
        for (String[] client : LAZY_CLIENTS) {
            Lazy<?> lazy = lazyOf(client);
            if (!lazy.isInitialized() && !unbuilt.containsKey(lazy)) {
                unbuilt.put(lazy, new Object[]{
                        field(lazy.getClass(), "initializer").get(lazy), field(lazy.getClass(), "_value").get(lazy)});
            }
        }
    }

    private static Lazy<?> lazyOf(String[] client) throws ReflectiveOperationException {
        return (Lazy<?>) field(Class.forName(client[0]), client[1]).get(null);
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Override
    public void beforeTest(Method method) {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { open.add(activity); }
            @Override public void onActivityStarted(Activity activity) { started.add(activity); }
            @Override public void onActivityResumed(Activity activity) { resumed.add(activity); }
            @Override public void onActivityPaused(Activity activity) { resumed.remove(activity); }
            @Override public void onActivityStopped(Activity activity) { started.remove(activity); }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { open.remove(activity); }
        });
        super.beforeTest(method);
    }

    /** Called by AppTestRunner in the sandbox at the end of each test. */
    public static void endTest() throws Exception {
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        List<Activity> screens = new ArrayList<>(open);
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i);
            if (resumed.contains(activity)) instrumentation.callActivityOnPause(activity);
            if (started.contains(activity)) instrumentation.callActivityOnStop(activity);
            instrumentation.callActivityOnDestroy(activity);
        }
        open.clear();
        started.clear();
        resumed.clear();
        awaitAppThreads();

        ResourceUtils.INSTANCE.getDownloads().clear();
        HomeResourceUtils.INSTANCE.getDownloadMap().clear();
        HomeResourceUtils.INSTANCE.getLocalResources().clear();
        // the user type that a conversion set, read from the preferences anew by the next start
        UserTypeStore.instance = null;
        for (Map.Entry<Lazy<?>, Object[]> client : unbuilt.entrySet()) {
            Lazy<?> lazy = client.getKey();
            field(lazy.getClass(), "initializer").set(lazy, client.getValue()[0]);
            field(lazy.getClass(), "_value").set(lazy, client.getValue()[1]);
        }
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        // the click guard keeps the last click's time, while Robolectric's clock starts anew near 0: no click yet
        field(AppUtils.class, "lastClickTime").setLong(null, Long.MIN_VALUE / 2);
    }

    /**
     * Waits (up to 30 s) until none of the app's threads (those of this sandbox) is at work: each one has
     * ended or waits for work, and none waits for a task that it has scheduled. Seen idle three times in a row.
     */
    private static void awaitAppThreads() throws InterruptedException {
        ClassLoader sandbox = Thread.currentThread().getContextClassLoader();
        long end = System.currentTimeMillis() + 30_000;
        List<Thread> busy = new ArrayList<>();
        for (int quiet = 0; quiet < 3; ) {
            busy.clear();
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                Thread t = thread.getKey();
                if (t != Thread.currentThread() && t.getContextClassLoader() == sandbox && !stuck.contains(t)
                        && !idle(t, thread.getValue())) {
                    busy.add(t);
                }
            }
            quiet = busy.isEmpty() ? quiet + 1 : 0;
            if (System.currentTimeMillis() > end) {
                for (Thread t : busy) {
                    System.err.println("still at work after the test: " + t.getName());
                    for (StackTraceElement frame : t.getStackTrace()) System.err.println("\tat " + frame);
                }
                stuck.addAll(busy);
                return;
            }
            Thread.sleep(20);
        }
    }

    private static boolean idle(Thread thread, StackTraceElement[] stack) {
        Thread.State state = thread.getState();
        if (state == Thread.State.TERMINATED || state == Thread.State.NEW) return true;
        // the idle-connection timer of a test's own HTTP server ticks for as long as the server runs
        if (thread.getName().equals("idle-timeout-task")) return true;
        for (StackTraceElement frame : stack) {
            switch (frame.getClassName() + "." + frame.getMethodName()) {
                // a test's own HTTP server, not the app's
                case "sun.net.httpserver.ServerImpl$Dispatcher.run":
                    return true;
                // waiting for a task or message that is scheduled is work still to come
                case "java.util.concurrent.ScheduledThreadPoolExecutor$DelayedWorkQueue.take":
                case "java.util.concurrent.DelayQueue.take":
                case "java.util.TimerThread.mainLoop":
                case "android.os.MessageQueue.nativePollOnce":
                    return state == Thread.State.WAITING;
                // a pool's worker, a queue's consumer or a library's housekeeper waiting for work
                case "java.util.concurrent.ThreadPoolExecutor.getTask":
                case "java.util.concurrent.LinkedBlockingDeque.take":
                case "java.util.concurrent.LinkedBlockingQueue.take":
                case "kotlinx.coroutines.scheduling.CoroutineScheduler$Worker.park":
                case "android.opengl.GLSurfaceView$GLThread.guardedRun":
                case "java.lang.ref.ReferenceQueue.remove":
                case "okio.AsyncTimeout$Watchdog.run":
                case "okhttp3.internal.concurrent.TaskRunner$RealBackend.coordinatorWait":
                    return state != Thread.State.RUNNABLE;
                default:
            }
        }
        return false;
    }
}

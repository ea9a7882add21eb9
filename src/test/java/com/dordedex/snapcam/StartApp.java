package com.dordedex.snapcam;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dordedex.snapcam.edit.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.List;

import app.art.ArtContext;
import app.http.AttributionTracker;
import attribution.user.ConversionListener;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app in Robolectric from its manifest. Robolectric creates the
 * Application (the stub server of stubs/ is started first, see AppTestRunner); this starts the launcher
 * activity (or -Dactivity=class, with -Dextras=key=value,...), hands the attribution data of -Dconversion to the
 * app, runs the main looper forward (-Dms per step, with real time for the app's threads),
 * clicks the view ids of -Dclick=id1,id2 in turn, in the dialog on top first (id=text types into that field or
 * moves that slider, list_id#N taps row N of that list, notification#N taps action N of the app's latest
 * notification), allows
 * the permissions asked (the overlay one too), answers a gallery pick with the picture file of -Dpick, follows
 * each activity started (and goes back to the one below when the one on top finishes, handing on its result),
 * prints after each step the activity on screen with the texts it shows, those of the dialogs over it, the
 * toasts and, on the editor, the scene, and saves a PNG of the last screen (-Dpng) and of each screen left
 * on the way (the same name with -1-Screen, -2-Screen, ...).
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<Object> answered = new HashSet<>();
    private final Set<Activity> startedForResult = new HashSet<>();
    private int left;
    private int toastsShown;
    /** The activities' own windows, of every activity started. */
    private final Set<View> screens = new HashSet<>();

    @Test
    public void start() throws Exception {
        Activity activity = launch(firstIntent());
        show(activity);
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) continue;
            String[] typed = id.split("=", 2);
            if (typed[0].startsWith("notification#")) {
                tapNotificationAction(Integer.parseInt(typed[0].substring("notification#".length())));
            } else {
                View view = find(activity, typed[0]);
                System.out.println((typed.length == 2 ? "type " : "click ") + id + (view == null ? ": not on screen" : ""));
                // id=text types the text into that field, or moves that slider to the value
                if (view instanceof SeekBar && typed.length == 2) ((SeekBar) view).setProgress(Integer.parseInt(typed[1]));
                else if (view != null && typed.length == 2) ((TextView) view).setText(typed[1]);
                else if (view != null) view.performClick();
            }
            activity = follow(activity);
            show(activity);
        }
        save(activity, System.getProperty("png", "target/screen.png"));
    }

    /**
     * The view of that id name in the windows on screen, the dialog on top first; "list_id#N" is the row at
     * adapter position N of that RecyclerView (scrolled into view): the row's view that takes the tap.
     */
    private View find(Activity activity, String name) {
        String[] row = name.split("#", 2);
        int id = activity.getResources().getIdentifier(row[0], "id", activity.getPackageName());
        List<View> windows = windowsOver();
        windows.add(activity.getWindow().getDecorView());
        for (View window : windows) {
            View view = window.findViewById(id);
            if (view == null) continue;
            if (row.length == 1) return view;
            RecyclerView list = (RecyclerView) view;
            int position = Integer.parseInt(row[1]);
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            if (holder != null) System.out.println("row " + position + " of " + row[0] + ": " + texts(holder.itemView, new ArrayList<>()));
            return holder == null ? null : tappable(holder.itemView);
        }
        return null;
    }

    /** The view itself if it listens for clicks, else the first one inside it that does, else the view. */
    private static View tappable(View view) {
        Deque<View> queue = new ArrayDeque<>(List.of(view));
        while (!queue.isEmpty()) {
            View next = queue.poll();
            if (next.hasOnClickListeners()) return next;
            if (next instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) next).getChildCount(); i++) queue.add(((ViewGroup) next).getChildAt(i));
            }
        }
        return view;
    }

    /** The windows over the activities' own (dialogs, the editor's preview window), the top one first. */
    private List<View> windowsOver() {
        for (ActivityController<? extends Activity> controller : stack) screens.add(controller.get().getWindow().getDecorView());
        List<View> over = new ArrayList<>();
        for (View window : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (!screens.contains(window) && window.getVisibility() == View.VISIBLE) over.add(0, window);
        }
        return over;
    }

    /** The user taps action N of the app's latest notification. */
    private static void tapNotificationAction(int index) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        Notification.Action action = all.isEmpty() ? null : all.get(all.size() - 1).actions[index];
        System.out.println("tap notification action " + (action == null ? index + ": no notification" : action.title));
        if (action != null) action.actionIntent.send();
    }

    private static Intent firstIntent() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        System.out.println("application " + context.getClass().getName());
        String name = System.getProperty("activity", "");
        Intent intent = new Intent();
        if (name.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
            name = found.get(0).activityInfo.name;
        }
        intent.setComponent(new ComponentName(context, name));
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        System.out.println("start " + cls.getName());
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        answerAttribution();
        return follow(stack.peek().get());
    }

    /**
     * Plays AppsFlyer's server (none here): -Dconversion=key=value,... is handed, off the main thread as the SDK
     * does, to the conversion listener that the app registered with the SDK.
     */
    private static void answerAttribution() {
        Map<String, Object> data = new HashMap<>();
        for (String pair : System.getProperty("conversion", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) data.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        if (data.isEmpty()) return;
        System.out.println("conversion data " + data);
        ConversionListener listener = AttributionTracker.getInstance().conversionListener;
        new Thread(() -> listener.onConversionDataSuccess(data), "attribution").start();
    }

    /**
     * Runs the looper forward, then moves to the activity the current one started, if any, or back to the one
     * below when the current one finishes.
     */
    private Activity follow(Activity activity) throws Exception {
        for (int hop = 0; hop < 8; hop++) {
            for (int step = 0; step < 20; step++) {
                // the clock in steps, with time for the app's worker threads
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.getLong("ms", 9000) / 20));
                Thread.sleep(25);
            }
            ActivityController<? extends Activity> top = stack.peek();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && answered.add(asked)) {
                // the user allows what is asked
                System.out.println("allow " + String.join(",", asked.requestedPermissions));
                shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[asked.requestedPermissions.length]);
                continue;
            }
            Intent next = shadowOf(activity).getNextStartedActivity();
            ShadowActivity.IntentForResult nextForResult = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) continue;
            boolean forResult = nextForResult != null && next != null && nextForResult.intent.filterEquals(next);
            if (next != null && forResult && Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.getAction())) {
                // the user allows the app to draw over other apps, and comes back
                System.out.println("allow overlay");
                ShadowSettings.setCanDrawOverlays(true);
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
                continue;
            }
            String pick = System.getProperty("pick", "");
            if (next != null && next.getComponent() == null && forResult && !pick.isEmpty()
                    && (Intent.ACTION_PICK.equals(next.getAction()) || Intent.ACTION_GET_CONTENT.equals(next.getAction()))) {
                // the gallery answers with the picture of -Dpick
                System.out.println("pick " + pick);
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pick))));
                continue;
            }
            if (next != null && next.getComponent() != null) {
                leave(activity);
                if (activity.isFinishing()) stack.pop().pause().stop().destroy();
                else top.pause().stop();
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("start " + cls.getName());
                stack.push(Robolectric.buildActivity(cls, next).setup());
                if (forResult) startedForResult.add(stack.peek().get());
            } else if (activity.isFinishing() && stack.size() > 1) {
                leave(activity);
                stack.pop().pause().stop().destroy();
                Activity below = stack.peek().get();
                System.out.println("back to " + below.getClass().getName());
                stack.peek().restart().start().resume();
                if (startedForResult.contains(activity)) {
                    shadowOf(below).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
            } else {
                if (next != null) System.out.println("intent " + next);
                return activity;
            }
            activity = stack.peek().get();
        }
        return activity;
    }

    private void leave(Activity activity) throws Exception {
        String png = System.getProperty("png", "target/screen.png").replaceFirst("(\\.png)?$", "");
        show(activity);
        save(activity, png + "-" + (++left) + "-" + activity.getClass().getSimpleName() + ".png");
    }

    /**
     * Prints the activity on screen with its texts, those of each window over it (a dialog, the top one first),
     * the toasts shown since the last print and, on the editor, the scene.
     */
    private void show(Activity activity) {
        System.out.println("on screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(activity.getWindow().getDecorView());
        for (View window : windowsOver()) {
            System.out.println(" window over it:");
            printTexts(window);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            Toast toast = toasts.get(toastsShown);
            String text = ReflectionHelpers.getField(Shadow.extract(toast), "text");
            System.out.println("  toast: " + (text != null ? text : ""));
            if (text == null && toast.getView() != null) printTexts(toast.getView());
        }
        if (activity instanceof EditActivity) System.out.print("  scene:" + ArtContext.getInstance().dump());
    }

    private static void save(Activity activity, String png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        root.draw(new Canvas(bitmap));
        new java.io.File(png).getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png + " (" + w + "x" + h + ")");
    }

    private static void printTexts(View view) {
        for (String text : texts(view, new ArrayList<>())) System.out.println("  text: " + text);
    }

    /** The texts that the view and those in it show, in order. */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
        return out;
    }
}

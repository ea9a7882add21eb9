package com.dordedex.snapcam;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): runs the app in Robolectric from its manifest. Robolectric creates the
 * Application (the stub server of stubs/ is started first, see AppTestRunner); this starts the launcher
 * activity (or -Dactivity=class, with -Dextras=key=value,...), runs the main looper forward (-Dms per step, with real time for the app's threads),
 * clicks the view ids of -Dclick=id1,id2 in turn (id=text types into that field), allows the permissions asked, answers a gallery pick with the
 * picture file of -Dpick, follows each activity started (and goes back to the one below when the one on top
 * finishes, handing on its result), prints the activity on screen with the texts it shows and saves a PNG
 * of it (-Dpng), and of each screen left on the way (the same name with -1-Screen, -2-Screen, ...).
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

    @Test
    public void start() throws Exception {
        Activity activity = launch(firstIntent());
        for (String id : System.getProperty("click", "").split(",")) {
            if (id.isEmpty()) continue;
            String[] typed = id.split("=", 2);
            View view = activity.getWindow().getDecorView().findViewById(
                    activity.getResources().getIdentifier(typed[0], "id", activity.getPackageName()));
            if (typed.length == 2) {
                // id=text types the text into that field
                System.out.println("type " + id + (view == null ? ": not on screen" : ""));
                if (view != null) ((TextView) view).setText(typed[1]);
                continue;
            }
            System.out.println("click " + id + (view == null ? ": not on screen" : ""));
            if (view != null) view.performClick();
            activity = follow(activity);
        }
        report(activity, System.getProperty("png", "target/screen.png"));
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
        return follow(stack.peek().get());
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
        report(activity, png + "-" + (++left) + "-" + activity.getClass().getSimpleName() + ".png");
    }

    private static void report(Activity activity, String png) throws Exception {
        System.out.println("on screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        printTexts(root);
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
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}

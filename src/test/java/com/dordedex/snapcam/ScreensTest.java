/*
 * Drives the app's screens under Robolectric the way a user reaches them. Each test builds an
 * activity through its controller and moves the main looper's clock with idle. It then clicks
 * views or hands results back, and checks the activity started next, the result code set, or what
 * a view shows. The fixed size qualifier gives every test the same layout. AppTestRunner ends each
 * test by destroying the screens left open and resetting app singletons. Some tests also sleep in
 * real time between looper steps, so that work on the app's other threads can finish.
 */
package com.dordedex.snapcam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.dordedex.snapcam.edit.EditActivity;
import com.dordedex.snapcam.home.HomeActivity;
import com.dordedex.snapcam.rating.RatingActivity;
import com.dordedex.snapcam.settings.AgreementActivity;
import com.dordedex.snapcam.settings.FeedbackActivity;
import com.dordedex.snapcam.settings.PolicyActivity;
import com.dordedex.snapcam.unlock.subscribe.ui.SubscribeActivity;
import com.dordedex.snapcam.unlock.subscribe.ui.activity.CSubscribeResultActivity;
import com.dordedex.snapcam.unlock.subscribe.ui.activity.GSubscribeResultActivity;
import com.dordedex.snapcam.unlock.subscribe.ui.activity.OneSubscribeRetentionActivity;
import com.dordedex.snapcam.utils.bannerview.BannerView3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import app.common.EnterTracker;
import app.config.SubscribeConfigLoader;
import app.http.AttributionTracker;
import app.statistics.PrefsStore;
import app.subscribe.SubscribeCallbacks;
import app.subscribe.fragment.SubscribeFragment;
import app.subscribe.fragment.SubscribeScreenFragment;
import app.themestore.ContentTestSupportKt;
import attribution.user.ConversionListener;
import app.themestore.ItemType;
import attribution.user.UseType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, home, settings, rating and subscribe-result screens, started the way a user reaches them. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {

    /**
     * Moves the main looper's clock forward by ms and runs what falls due in that span; delayed
     * posts such as the splash and carousel timers fire only through this, not through real time
     * passing.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Returns the class name of the next activity the given one started and takes it off the
     * shadow's queue, so a later call sees the one after; fails the test when nothing was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return next.getComponent().getClassName();
    }

    @Test
    public void splashOpensTheSubscribePageForAnUnpaidUserThenHome() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // 8.5 s of looper time is past the splash timer's 8 s, so the splash has moved on whatever
        // else has answered.
        idle(8500);
        Intent subscribe = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), subscribe.getComponent().getClassName());
        // its carousel moves to the next page by itself
        ViewPager pager = ((BannerView3<?>) Robolectric.buildActivity(SubscribeActivity.class, subscribe).setup().get()
                .findViewById(R.id.banner_view)).getViewPager();
        int first = pager.getCurrentItem();
        // The assertion expects exactly one page step within 6.5 s of looper time, so an autoplay
        // interval short enough to step twice would make it fail.
        idle(6500);
        assertEquals(first + 1, pager.getCurrentItem());
        // the subscribe page is closed: the splash comes back and hands over to home
        controller.pause().stop().restart().start().resume();
        // Back in the foreground, the splash starts home and finishes itself, and both assertions
        // check this.
        assertEquals(HomeActivity.class.getName(), started(controller.get()));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void splashLeavesAsSoonAsTheConfigAndPurchasesAnswer() throws Exception {
        // a returning user, whose type the first start stored
        PrefsStore.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putInt("first_home_sub_user_type", UseType.Type_Quqntity.getValue()).commit();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // no Play Store answers here: the purchase query's end, as billing reports it
        new SubscribeCallbacks(controller.get().getViewModel()).onEnd();
        // Polls at most 40 times, each moving the looper 100 ms and sleeping 50 ms of real time so
        // the config request to the stub server can answer off the main thread; 40 × 100 = 4000 ms
        // of looper time, half the splash timer, so a start seen here came from the answers.
        for (int step = 0; step < 40 && shadowOf(controller.get()).peekNextStartedActivity() == null; step++) {
            idle(100);
            Thread.sleep(50);
        }
        // well before the splash timer's 8 s
        assertEquals(SubscribeActivity.class.getName(), started(controller.get()));
    }

    @Test
    public void aBuyingUsersSplashOpensThePaywallTheConfigPicksAndBackOffersRetention() {
        // the config load of the app's start waits for the user type; then AppsFlyer reports an ad install
        ConversionListener conversion = AttributionTracker.getInstance().conversionListener;
        // The conversion is delivered only once the config loader is among the listener's
        // callbacks, so the loader is there to receive it.
        ContentTestSupportKt.waitFor("the config load", () -> conversion.callbacks.contains(SubscribeConfigLoader.INSTANCE));
        // Hands the listener an ad install's conversion data directly, on the test thread, before
        // the splash is built.
        conversion.onConversionDataSuccess(Map.<String, Object>of("media_source", "googleadwords_int"));
        // The style is read after the conversion, so it is the style the config chose for this
        // user; the test then accepts whichever paywall that style selects.
        String style = SubscribeConfigLoader.INSTANCE.getConfig().getStyleStore().code;
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(8500);
        SubscribeActivity page = Robolectric.buildActivity(SubscribeActivity.class,
                shadowOf(splash.get()).getNextStartedActivity()).setup().get();
        // Style "C" shows SubscribeFragment and any other style SubscribeScreenFragment, checked
        // on the first fragment the page holds.
        assertEquals(style.equals("C") ? SubscribeFragment.class : SubscribeScreenFragment.class,
                page.getSupportFragmentManager().getFragments().get(0).getClass());
        page.onBackPressed();
        // Back starts another page and passes the same style on in the b_c_subscribeStyle extra.
        assertEquals(style, shadowOf(page).getNextStartedActivity().getStringExtra("b_c_subscribeStyle"));
    }

    @Test
    public void homeUseButtonPicksAPictureThenOpensTheEditor() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // 3 s of looper time lets the work that home posted with a delay during its start run
        // before the click.
        idle(3000);
        home.findViewById(R.id.home_use_btn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // The click asks for a permission first; the test grants it with the same request code and
        // permissions the request carried.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after the grant does home start the gallery pick for a result.
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picture comes back as a content URI; home then starts the editor for a result with
        // request code 1280.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EditActivity.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(1280, edit.requestCode);
    }

    @Test
    public void homeMenuCartoonOpensTheEditorOnTheCartoonFilters() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(3000);
        home.findViewById(R.id.home_create).performClick();
        // The menu gets 500 ms of looper time to appear before its cartoon entry is clicked.
        idle(500);
        home.findViewById(R.id.lin_cartoon).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent edit = shadowOf(home).getNextStartedActivityForResult().intent;
        // The same pick flow as the use button, but the editor's intent carries
        // ItemType.CARTOON_FILTER in its resource_type extra.
        assertEquals(ItemType.CARTOON_FILTER, edit.getSerializableExtra("resource_type"));
    }

    @Test
    public void offlineBarShowsWhenTheNetworkDropsAndRefreshHidesIt() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(3000);
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        // Both the default network and the active network info are cleared, so the app finds no
        // connection whichever of them it asks.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The connectivity broadcast is sent by the test, so that the app's receiver reacts to the
        // change.
        home.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(100);
        View bar = home.findViewById(R.id.net_status_parent);
        assertEquals(View.VISIBLE, bar.getVisibility());
        home.findViewById(R.id.home_refresh).performClick();
        // Refresh's outcome arrives asynchronously: each turn moves the looper 50 ms and sleeps 20
        // ms of real time, for up to 10 s of real time, until the bar is no longer visible.
        long end = System.currentTimeMillis() + 10_000;
        while (bar.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            idle(50);
            Thread.sleep(20);
        }
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void homeSettingsOpenOverTheCoverAndBackClosesThem() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(3000);
        home.findViewById(R.id.home_settings).performClick();
        idle(500);
        // Settings open under fragment_cover, which becomes visible; finding item_feedback shows
        // that their content is in the view tree.
        assertEquals(View.VISIBLE, home.findViewById(R.id.fragment_cover).getVisibility());
        assertNotNull(home.findViewById(R.id.item_feedback));
        // Back closes the settings and hides the cover again, instead of leaving home.
        home.onBackPressed();
        idle(500);
        assertEquals(View.GONE, home.findViewById(R.id.fragment_cover).getVisibility());
    }

    @Test
    public void agreementAndPolicyShowTheServerPages() {
        // Each page loads from the server base URL: service.html for the agreement, privacy.html
        // for the policy.
        WebView agreement = Robolectric.buildActivity(AgreementActivity.class).setup().get().findViewById(R.id.web_view);
        assertEquals(DordedexApplication.getServerBaseUrl() + "App_Android/service.html", shadowOf(agreement).getLastLoadedUrl());
        WebView policy = Robolectric.buildActivity(PolicyActivity.class).setup().get().findViewById(R.id.web_view);
        assertEquals(DordedexApplication.getServerBaseUrl() + "App_Android/privacy.html", shadowOf(policy).getLastLoadedUrl());
    }

    @Test
    public void feedbackRefusesATooShortText() {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_content)).setText(" too short ");
        activity.findViewById(R.id.iv_send).performClick();
        assertEquals(activity.getString(R.string.tips_too_short), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void feedbackPostsTheTextAndCloses() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_content)).setText("The cartoon templates are great");
        activity.findViewById(R.id.iv_send).performClick();
        // The post goes to the stub server asynchronously: up to 100 turns of a 50 ms sleep and 10
        // ms of looper time, about 5 s in all, until the activity finishes.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle(10);
        }
        assertEquals(activity.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingReturnsNotRatedWhenTheStoreComesBackAtOnce() {
        // A bare Activity is the caller, so the intent the launcher starts for a result can be
        // read from its shadow.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        RatingActivity.launcher.start(home, "1", "");
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RatingActivity.class.getName(), intent.getComponent().getClassName());
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
        // a store app that opens the market page
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        // Registers the store as the handler of the market details URI for this package, so
        // jumpToStore has an app to open.
        shadowOf(rating.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + rating.getPackageName())), store);
        rating.jumpToStore();
        // The store returns at once with RESULT_CANCELED and no data; the rating page then
        // finishes with result code 545.
        shadowOf(rating).receiveResult(shadowOf(rating).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(545, shadowOf(rating).getResultCode());
        assertTrue(rating.isFinishing());
    }

    @Test
    public void firstCloseOfTheResultPageOpensTheRetentionPage() {
        // The result page is started with the enter_type extra set to Home.
        Intent intent = new Intent().putExtra("enter_type", EnterTracker.EnterType.Home);
        CSubscribeResultActivity page = Robolectric.buildActivity(CSubscribeResultActivity.class, intent).setup().get();
        View close = page.findViewById(R.id.iv_close);
        // The first close does not finish the page; it starts the retention page.
        close.performClick();
        assertEquals(OneSubscribeRetentionActivity.class.getName(), started(page));
    }

    @Test
    public void gResultClosesAfterAPaidRetention() {
        Intent intent = new Intent().putExtra("enter_type", EnterTracker.EnterType.Home);
        GSubscribeResultActivity page = Robolectric.buildActivity(GSubscribeResultActivity.class, intent).setup().get();
        page.findViewById(R.id.iv_close).performClick();
        Intent retention = shadowOf(page).getNextStartedActivity();
        assertEquals(OneSubscribeRetentionActivity.class.getName(), retention.getComponent().getClassName());
        // The G result page passes style "G" to retention in b_c_subscribeStyle.
        assertEquals("G", retention.getStringExtra("b_c_subscribeStyle"));
        // Retention answers with result code 1024 and c_is_pay_success true; the page then sets
        // result code 768, passes the success flag on and finishes.
        shadowOf(page).receiveResult(retention, 1024, new Intent().putExtra("c_is_pay_success", true));
        assertEquals(768, shadowOf(page).getResultCode());
        assertTrue(shadowOf(page).getResultIntent().getBooleanExtra("c_is_pay_success", false));
        assertTrue(page.isFinishing());
    }

    @Test
    public void retentionCloseFinishesUnpaid() {
        Intent intent = new Intent().putExtra("enter_type", EnterTracker.EnterType.Home);
        OneSubscribeRetentionActivity page = Robolectric.buildActivity(OneSubscribeRetentionActivity.class, intent).setup().get();
        // 6 s of looper time passes before the close button is checked as visible.
        idle(6000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_close).getVisibility());
        page.findViewById(R.id.iv_close).performClick();
        // Closing unpaid returns result code 1024, the code the G result page receives from
        // retention above, with c_is_pay_success false.
        assertEquals(1024, shadowOf(page).getResultCode());
        assertTrue(!shadowOf(page).getResultIntent().getBooleanExtra("c_is_pay_success", true));
        assertTrue(page.isFinishing());
    }
}

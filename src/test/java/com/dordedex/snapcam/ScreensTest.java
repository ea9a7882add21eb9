package com.dordedex.snapcam;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.dordedex.snapcam.home.HomeActivity;
import com.dordedex.snapcam.rating.RatingActivity;
import com.dordedex.snapcam.settings.AgreementActivity;
import com.dordedex.snapcam.settings.FeedbackActivity;
import com.dordedex.snapcam.settings.PolicyActivity;
import com.dordedex.snapcam.unlock.subscribe.ui.SubscribeActivity;
import com.dordedex.snapcam.unlock.subscribe.ui.activity.CSubscribeResultActivity;
import com.dordedex.snapcam.unlock.subscribe.ui.activity.OneSubscribeRetentionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.common.EnterTracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash, settings, rating and subscribe-result screens, started the way a user reaches them. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        return next.getComponent().getClassName();
    }

    @Test
    public void splashOpensTheSubscribePageForAnUnpaidUserThenHome() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        idle(9000);
        assertEquals(SubscribeActivity.class.getName(), started(controller.get()));
        // the subscribe page is closed: the splash comes back and hands over to home
        controller.pause().stop().restart().start().resume();
        assertEquals(HomeActivity.class.getName(), started(controller.get()));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void agreementAndPolicyShowTheServerPages() {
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
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle(10);
        }
        assertEquals(activity.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingReturnsNotRatedWhenTheStoreComesBackAtOnce() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        RatingActivity.start(home, "1", "");
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(RatingActivity.class.getName(), intent.getComponent().getClassName());
        RatingActivity rating = Robolectric.buildActivity(RatingActivity.class, intent).setup().get();
        rating.jumpToStore();
        shadowOf(rating).receiveResult(shadowOf(rating).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(545, shadowOf(rating).getResultCode());
        assertTrue(rating.isFinishing());
    }

    @Test
    public void firstCloseOfTheResultPageOpensTheRetentionPage() {
        Intent intent = new Intent().putExtra("enter_type", EnterTracker.EnterType.Home);
        CSubscribeResultActivity page = Robolectric.buildActivity(CSubscribeResultActivity.class, intent).setup().get();
        View close = page.findViewById(R.id.iv_close);
        close.performClick();
        assertEquals(OneSubscribeRetentionActivity.class.getName(), started(page));
    }
}

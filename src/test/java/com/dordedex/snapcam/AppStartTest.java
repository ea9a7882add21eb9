/*
 * Checks that Robolectric creates the manifest's Application under AppTestRunner, and that this
 * Application's server base URL equals the "snapcam.server" system property. It then checks that
 * AgreementActivity, once set up, loads the service page under that base URL into its WebView.
 */
package com.dordedex.snapcam;

import android.webkit.WebView;

import com.dordedex.snapcam.settings.AgreementActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestApplicationStartsAndAnActivityLoadsItsPageFromTheSetting() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof DordedexApplication);
        // AppTestRunner starts the stub server before Robolectric creates the Application, so the
        // value compared here is the one the Application read when it was created.
        assertEquals(System.getProperty("snapcam.server"), DordedexApplication.getServerBaseUrl());

        AgreementActivity activity = Robolectric.buildActivity(AgreementActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.web_view);
        assertEquals(DordedexApplication.getServerBaseUrl() + "App_Android/service.html",
                shadowOf(page).getLastLoadedUrl());
    }
}

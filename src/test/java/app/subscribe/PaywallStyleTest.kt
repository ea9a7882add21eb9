/*
 * Checks how SubscribeViewModel2.openSubscription turns the loaded SubscribeConfig into a paywall
 * style. With no config, the model stays on Normal and starts nothing. A configured style opens
 * that style's result activity and is counted. None is counted but opens nothing. Each test
 * attaches a bare Robolectric activity to the model and reads its next started intent, and @After
 * clears the static config so no test sees another's.
 */
package app.subscribe

import android.app.Activity
import android.app.Application
import app.crash.AppUtils
import app.ads.config.SwitchConfig
import app.common.EnterTracker
import app.config.SubscribeConfig
import app.config.SubscribeConfigLoader
import app.subscribe.model.SubscribeStyle
import app.subscribe.plan.SubscribeViewModel2
import com.dordedex.snapcam.unlock.subscribe.ui.activity.GSubscribeResultActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.Shadows.shadowOf

/** SubscribeViewModel2.openSubscription picks the paywall style from the config and counts shows. */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class PaywallStyleTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // @Config swaps in a plain Application, so AppUtils is pointed at Robolectric's one by
        // hand.
        AppUtils.application = RuntimeEnvironment.getApplication()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Builds an enabled config whose style store holds the given code, with its server URL on a
     * port where nothing listens.
     */
    private fun enabledConfig(style: String) =
        SubscribeConfig("http://127.0.0.1:1", "key", "secret", "200", System.currentTimeMillis()).apply {
            configFetcher.state = SwitchConfig(true, 3, 5)
            styleStore.code = style
        }

    @After
    fun clear() {
        SubscribeConfigLoader.config = null
    }

    @Test
    fun withoutConfigTheNormalPaywallIsUsed() {
        SubscribeConfigLoader.config = null
        val model = SubscribeViewModel2().also { it.activity = activity }
        // A style of "G" is passed in, but with no config the model stays on Normal.
        model.openSubscription("G", EnterTracker.EnterType.Home, "")
        assertEquals(SubscribeStyle.Normal, model.currentStyle)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun configuredStyleOpensItsResultPageAndIsCounted() {
        val config = enabledConfig("G")
        SubscribeConfigLoader.config = config
        val model = SubscribeViewModel2().also { it.activity = activity }
        // No style is passed in, so the config's stored code "G" decides.
        model.openSubscription(null, EnterTracker.EnterType.Home, "7")
        assertEquals(SubscribeStyle.G, model.currentStyle)
        assertEquals(GSubscribeResultActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // Starting the result page also finishes the calling activity.
        assertTrue(activity.isFinishing)
        assertEquals(1, config.configFetcher.violationShowCount)
        // The show is counted both in memory and in preferences under violation_sub_show_count.
        assertEquals(1, config.configFetcher.preferences.getInt("violation_sub_show_count", 0))
    }

    @Test
    fun noneIsCountedButShowsNothing() {
        val config = enabledConfig("C")
        SubscribeConfigLoader.config = config
        val model = SubscribeViewModel2().also { it.activity = activity }
        // Passing None explicitly, against a stored "C", adds to showCount but starts no activity.
        model.openSubscription(SubscribeStyle.None.value, EnterTracker.EnterType.Home, "")
        assertEquals(1, config.configFetcher.showCount)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

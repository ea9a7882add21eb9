/*
 * Checks UnlockRouter's two unlock paths. A subscribe-type unlock opens SubscribeActivity for an
 * unpaid user and opens nothing for a subscribed one. A free-user unlock draws against the
 * "free_kz" config and stores the outcome in preferences. setUp builds a new SubscriptionManager
 * core, clears the cached status, the unlock config and the stored "free_user" value, and observes
 * the router's result event, so each test starts unpaid with no draw made.
 */
package app.unlock

import android.app.Activity
import android.app.Application
import app.crash.AppUtils
import app.common.EnterTracker
import app.crash.SpHelper
import app.ralsatec.FreeUserConfig
import app.ralsatec.FreeUserConfigItem
import app.subscribe.billing.AppSubscribeApi
import app.subscribe.billing.SubscriptionManager
import app.subscription.product.SubscriptionStatus
import app.unlock.model.UnlockParam
import app.unlock.model.UnlockResult
import app.unlock.model.UnlockType
import app.unlock.subscribe.SubscribeManager
import com.dordedex.snapcam.unlock.subscribe.ui.SubscribeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.dordedex.snapcam.AppTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's own start is left out, so no config load runs beside these tests. */
@RunWith(AppTestRunner::class)
@Config(application = Application::class)
class UnlockRouterTest {
    private lateinit var activity: Activity
    private var result: UnlockResult? = null

    @Before
    fun setUp() {
        AppUtils.application = RuntimeEnvironment.getApplication()
        // Each test gets a fresh core, built on SubscriptionManager itself.
        SubscriptionManager.core = AppSubscribeApi(SubscriptionManager)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        SubscriptionManager.currentStatus = null
        UnlockConfig.cache.clear()
        SpHelper.getInstance().prefs.edit().remove("free_user").commit()
        // observeForever needs no lifecycle owner. result is cleared just after, because the event
        // may replay its last value to a new observer.
        UnlockRouter.resultEvent.observeForever { result = it }
        result = null
    }

    @Test
    fun lockedItemOpensSubscribePageForUnpaidUser() {
        assertFalse(UnlockRouter.isSubscribed())
        UnlockRouter.unlock(activity, UnlockParam(UnlockType.Unlock_Subscribe, EnterTracker.EnterType.Home, "42"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SubscribeActivity::class.java.name, started.component!!.className)
        // The resource id given in UnlockParam is passed on as the enter_resource_id extra.
        assertEquals("42", started.getStringExtra("enter_resource_id"))
    }

    @Test
    fun subscribedUserIsNotSentToSubscribePage() {
        SubscribeManager.setForceStatus(SubscriptionStatus.InSubscribe)
        UnlockRouter.unlock(activity, UnlockParam(UnlockType.Unlock_Subscribe, EnterTracker.EnterType.Home))
        assertNull(shadowOf(activity).nextStartedActivity)
        // setUp does not clear the forced status, so the test puts it back to unpaid itself.
        SubscribeManager.setForceStatus(SubscriptionStatus.NotInSubscribe)
    }

    @Test
    fun freeUserDrawUnlocksAndIsKept() {
        // A chance of 100 for "ALL" makes the draw win.
        UnlockConfig.cache["free_kz"] = FreeUserConfig(true, listOf(FreeUserConfigItem(100, "ALL")))
        UnlockRouter.unlock(activity, UnlockParam(UnlockType.Unlock_FreeUser, EnterTracker.EnterType.Home))
        // The draw's result reaches the observer only once the main looper runs.
        shadowOf(activity.mainLooper).idle()
        assertTrue(result!!.isUnlock)
        assertEquals(UnlockType.Unlock_FreeUser, result!!.unlockType)
        // After a win, free_user is stored as 1. A lost draw stores 0, and -1 is the read default
        // when no draw ran.
        assertEquals(1, SpHelper.getInstance().prefs.getInt("free_user", -1))
    }

    @Test
    fun freeUserDrawAtZeroPercentStaysLocked() {
        UnlockConfig.cache["free_kz"] = FreeUserConfig(true, listOf(FreeUserConfigItem(0, "ALL")))
        UnlockRouter.unlock(activity, UnlockParam(UnlockType.Unlock_FreeUser, EnterTracker.EnterType.Home))
        shadowOf(activity.mainLooper).idle()
        assertNull(result)
        assertEquals(0, SpHelper.getInstance().prefs.getInt("free_user", -1))
    }

    @Test
    fun noFreeUserConfigMeansNoDraw() {
        UnlockRouter.unlock(activity, UnlockParam(UnlockType.Unlock_FreeUser, EnterTracker.EnterType.Home))
        // With no config cached, no draw runs: there is no result, and free_user is never written.
        assertNull(result)
        assertEquals(-1, SpHelper.getInstance().prefs.getInt("free_user", -1))
    }
}

package rating

import app.themestore.startServer
import app.themestore.waitFor
import app.zip.config.ConfigUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RatingHelperTest {

    companion object {
        /** Before the Application starts, so that its catalog request already goes to the stub. */
        @BeforeClass @JvmStatic fun server() { app.themestore.startServer() }
    }

    @Test
    fun ruleAnswersFromTheFetchedConfigAndFromItsAbsence() {
        startServer()
        // guide_kz from the server: switcher on, 100 percent, 3 a day, versions 1..100
        waitFor("guide_kz") { ConfigUtils.configLoaded }
        assertTrue(RatingHelper.shouldShowRating())

        // without the config the defaults apply: switcher off
        val fetched = ConfigUtils.configValues.remove("guide_kz")
        assertFalse(RatingHelper.shouldShowRating())
        ConfigUtils.configValues["guide_kz"] = fetched!!
    }
}

package rating

import app.themestore.waitFor
import app.zip.config.ConfigUtils
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.dordedex.snapcam.AppTestRunner

@RunWith(AppTestRunner::class)
class RatingHelperTest {

    @Test
    fun ruleAnswersFromTheFetchedConfigAndFromItsAbsence() {
        // guide_kz from the server: switcher on, 100 percent, 3 a day, versions 1..1000
        waitFor("guide_kz") { ConfigUtils.configLoaded }
        assertTrue(RatingHelper.shouldShowRating())

        // without the config the defaults apply: switcher off
        val fetched = ConfigUtils.configValues.remove("guide_kz")
        assertFalse(RatingHelper.shouldShowRating())
        ConfigUtils.configValues["guide_kz"] = fetched!!
    }
}

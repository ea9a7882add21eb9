/*
 * Checks that EnterTracker.toEnterCode gives one fixed list of entrance codes across EnterType,
 * whatever name a screen uses for a constant, and that StatisticsBean's named and positional
 * arguments land in its seven report fields. The first test pins the whole order; the second reads
 * each field back.
 */
package app.common

import app.common.EnterTracker.EnterType
import app.statistics2.StatisticsBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** One set of entrance codes under every naming scheme the screens use; the bean's field aliases. */
class EnterTrackerTest {

    @Test
    fun everySchemeNamesTheSameCodesInTheSameOrder() {
        // One code for each EnterType constant, in the order values() returns them, so any added,
        // removed or reordered constant fails here.
        val codes = listOf("1", "2", "3", "11", "4", "5", "", "6", "7", "12", "13", "8", "9", "10")
        assertEquals(codes, EnterType.values().map { EnterTracker.toEnterCode(it) })
        // assertSame means the older name resolves to the same constant and adds no entry to
        // values().
        assertSame(EnterType.Cancel, EnterType.SPLASH_AD_FIRST_OPEN)
        assertSame(EnterType.EnterType_Album_Detail_share, EnterType.HOME_BANNER)
        assertEquals("7", EnterTracker.toEnterCode(EnterType.Settings))
        assertEquals("5", EnterTracker.toEnterCode(EnterType.SETTINGS_SUB))
        assertEquals("8", EnterTracker.toEnterCode(EnterType.EditTemplate))
        assertEquals("10", EnterTracker.toEnterCode(EnterType.Capture))
    }

    @Test
    fun beanAliasesFillTheSevenFields() {
        // Named arguments map onto the report fields: eventId to operateCode, planCode to obj,
        // enterKey to entrance and result to tab; position and association are not given and stay
        // null.
        val bean = StatisticsBean(eventId = "c000_sub_close", planCode = "2", enterKey = "11", result = "1", remark = "r")
        assertEquals(listOf("c000_sub_close", "2", "11", "1", null, "r", null),
            listOf(bean.operateCode, bean.obj, bean.entrance, bean.tab, bean.position, bean.remark, bean.association))
        // Without names the first five arguments fill operateCode, obj, entrance, tab and position
        // in that order.
        val positional = StatisticsBean("a000_sub_suc", "1", "3", "res", "sku", association = "order")
        assertEquals(listOf("a000_sub_suc", "1", "3", "res", "sku", "order"),
            listOf(positional.operateCode, positional.obj, positional.entrance, positional.tab, positional.position, positional.association))
    }
}

/*
 * Builds every editor page up front, one fragment per requested feature in the given order, and
 * serves them to a ViewPager2 by position. A SparseArray holds the pages by position, and
 * positionMap maps each feature back to its position. createFragment hands out the prebuilt
 * instance instead of creating a new one.
 */
package g.h.a.k.editor

import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.adjust.AdjustFragment
import app.art.ArtContext
import app.obteren.ArtFragment
import app.base.BaseFragment
import app.crash.Logger
import app.dynamic.ui.DynamicFragment
import app.filter.FilterFragment
import app.sticker.StickerFragment
import com.dordedex.snapcam.R

class EditorPagerAdapter(
    activity: FragmentActivity,
    artContext: ArtContext,
    private val featureFlag: Boolean,
    vararg usingFeature: EditFeature
) : FragmentStateAdapter(activity) {

    val fragments: SparseArray<BaseFragment> = SparseArray<BaseFragment>()

    /**
     * page position of each feature
     */
    private val positionMap: HashMap<EditFeature, Int> = HashMap()

    init {
        var idx = 0
        for (type in usingFeature) {
            val fragment = when (type) {
                EditFeature.ADJUST -> AdjustFragment(artContext)
                EditFeature.ART -> ArtFragment(artContext)
                // When featureFlag is set, the filter page uses the mid layout with false;
                // otherwise it uses the full layout with true.
                EditFeature.FILTER -> if (featureFlag) FilterFragment(false, R.layout.fragment_filter_mid, artContext) else FilterFragment(true, R.layout.fragment_filter, artContext)
                EditFeature.STICKER -> StickerFragment(false, artContext = artContext)
                EditFeature.DYNAMIC -> DynamicFragment(artContext = artContext)
            }
            fragments.put(idx, fragment)
            // A repeated feature gets a second page, but its map entry is overwritten with the
            // later index.
            positionMap[type] = idx++
        }
        Logger.logChunked("FragmentAdapter", "Have Fragments $fragments, map $positionMap")
    }

    fun getFragment(position: Int): EditorPage {
        return fragments[position] as EditorPage
    }


    fun getPosition(type: EditFeature): Int {
        // An unknown feature falls back to page 0.
        return positionMap[type] ?: 0
    }


    override fun createFragment(position: Int): Fragment {
        val single: BaseFragment? = fragments[position]

        return single as Fragment
    }

    override fun getItemCount(): Int {
        return fragments.size()
    }
}

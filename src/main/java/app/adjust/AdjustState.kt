/*
 * Keeps the last seek bar progress for each adjustment type in a concurrent map, and turns a
 * progress into the value that is shown and applied.
 */
package app.adjust

import androidx.lifecycle.ViewModel
import java.util.concurrent.ConcurrentHashMap

class AdjustState : ViewModel() {
    val values: ConcurrentHashMap<AdjustType, Int> = ConcurrentHashMap<AdjustType , Int>()


    // these types are centered on a progress of 50
    fun adjustedValue(adjustType: AdjustType, progress: Int) = when (adjustType) {
        AdjustType.BRIGHTNESS, AdjustType.CONTRAST, AdjustType.SATURATION, AdjustType.WHITE_BALANCE -> progress - 50
        else -> progress
    }
}

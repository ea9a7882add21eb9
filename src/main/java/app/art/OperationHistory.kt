/*
 * Keeps an in-memory list of edit operations and folds repeated edits into one entry. record does
 * nothing unless merging is true, and it drops any operation whose from or to value is a Bitmap. A
 * Modify on the same component and key as the last entry updates that entry's result value instead
 * of adding a new one.
 */
package app.art

import android.graphics.Bitmap
import java.util.LinkedList

class OperationHistory(val artContext: ArtContext) {
    val history = LinkedList<OperationItem>()
    val indexByTag: MutableMap<String, Int> = LinkedHashMap()

    /**
     * Gate for record: while false, every operation is ignored.
     */
    var merging = false

    fun record(op: OperationItem) {
        if (!merging) {
            return
        }
        // 数据量太大的操作不记录
        if (op.from is Bitmap || op.to is Bitmap) {
            return
        }
        val last = history.lastOrNull()
        if (last != null) {
            // 操作对象相同才有合并机会
            if (last.component == op.component && last.type == OperationItem.OperationType.Modify) {
                if (last.type == op.type) {
                    // Example: two Modify ops on one node with key "intensity", 10→20 then 20→30,
                    // leave a single entry 10→30, because only the last entry's to is replaced.
                    if (last.key == op.key) {
                        // 同类操作用新的结果值覆盖旧值
                        last.to = op.to
                        val message = "增加操作历史，并入上一个操作历史：$last"
                        return
                    }
                }
            }
            history.addLast(op)
        } else {
            history.addLast(op)
        }
        val message = "增加操作历史：$op"
    }
}

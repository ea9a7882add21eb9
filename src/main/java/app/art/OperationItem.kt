/*
 * Describes one edit on a layer node: its type, a tag and index for Add or Remove, or a key with
 * before and after values for Modify. The modify factory builds Modify items, clones array values
 * so later changes to the caller's arrays do not alter the record, and attaches a short stack
 * trace when Logger is enabled. OperationType.resolve gives each type's inverse: Add and Remove
 * swap, while Modify and Abort map to themselves.
 */
package app.art

import app.crash.Logger

class OperationItem(
    // 被操作的组件
    val component: LayerNode<*>,
    val type: OperationType,
    var tag: String?,
    var index: Int?,
    // key 可以用来找到修改的那个属性
    var key: String?,
    // 修改前的值
    var from: Any?,
    // 修改后的值
    var to: Any?,
    // 创建时的调用栈，用于追踪问题
    var trace: String? = null
) {

    enum class OperationType {
        Add,
        Remove,
        Modify,
        Abort;

        fun resolve(): OperationType {
            return when (this) {
                Remove -> Add
                Add -> Remove
                Modify -> Modify
                Abort -> Abort
            }
        }
    }

    companion object {
        fun captureStackTrace(op: OperationItem) {
            // 跳过前 5 层调用，最多取之后的 10 层
            val lastN = Thread.currentThread().stackTrace.drop(5).take(10)
            // A newline prefix is added as well as separators, so the trace starts on its own line
            // when printed after other text.
            op.trace = lastN.joinToString("\n", "\n", transform = StackFrameFormatter)
        }

        @Suppress("UNCHECKED_CAST")
        fun <T> copyArray(o: T): T {
            return when (o) {
                is Array<*> -> o.clone()
                is IntArray -> o.clone()
                is FloatArray -> o.clone()
                else -> o
            } as T
        }

        fun modify(
            artComponent: LayerNode<*>,
            key: String,
            oldValue: Any?,
            newValue: Any?
        ): OperationItem {
            val op = OperationItem(
                artComponent,
                OperationType.Modify,
                null,
                null,
                key,
                copyArray(oldValue),
                copyArray(newValue)
            )
            // When Logger is disabled the trace stays null.
            if (Logger.enabled)
                captureStackTrace(op)
            return op
        }
    }

    override fun toString(): String {
        // Modify items print key, from and to; every other type prints index instead.
        return "OperationItem(hash: ${hashCode()}, type=$type, artComponent=${component.javaClass.simpleName}(${component.tag}, $tag, ${component.hashCode()})${
            if (type == OperationType.Modify) ", key=$key, from=$from, to=$to" else ", index=$index"
        })"
    }
}

/*
 * Base for tree nodes that hold a nullable render-side target, their parent's tag, an executor for
 * GL-thread work and an operation history for recording edits; the bind and assign methods only
 * store these references.
 */
package app.art

/**
 * 图层节点基类：通过可空的 target 关联渲染端对象。
 */
abstract class LayerNode<T : Any> constructor(val tag: String) {
    var target: T? = null
    var parentTag: String? = null

    var glExecutor: Executor? = null
    var handler: OperationHistory? = null

    open fun assignParentTag(parentTag: String) {
        this.parentTag = parentTag
    }

    /** 清空 parentTag */
    open fun clearParentTag(parentTag: String) {
        // The argument is ignored; the tag is cleared whichever parent calls.
        this.parentTag = null
    }

    fun postToGl(runnable: Runnable) {
        // The runnable is dropped silently when no executor is bound.
        glExecutor?.execute(runnable)
    }

    fun bindGlExecutor(glThreadExecutor: Executor) {
        glExecutor = glThreadExecutor
    }

    fun bindHandler(handler: OperationHistory) {
        this.handler = handler
    }
}

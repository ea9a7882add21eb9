/*
 * Runs on the preview handler, putting one rendered bitmap into the current slot and then moving
 * the slot index on.
 */
package com.dordedex.snapcam.edit

import android.graphics.Bitmap
import app.gpu.filter.GpuFilter

/*
 * 预览数据更新任务
 * */
class PreviewUpdateTask(private val bitmap: Bitmap, private val filter: GpuFilter) : Runnable {
    override fun run() {
        // State 0 gives a white title; the title is the filter's class name and the caption is its
        // tag.
        EditorPreviewWindowManager.updatePreviewItem(EditorPreviewWindowManager.itemIndex, 0, bitmap, filter.javaClass.simpleName, filter.tag)
        EditorPreviewWindowManager.itemIndex++
    }
}

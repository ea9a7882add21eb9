package com.dordedex.snapcam.picture

import android.os.Bundle
import com.dordedex.snapcam.R
import com.dordedex.snapcam.base.BaseViewModelActivity

/**
 * Layout-only screen; the type argument Any means no specific view model.
 */
class PictureActivity : BaseViewModelActivity<Any>() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override val layoutId: Int
        get() = R.layout.activity_picture
}

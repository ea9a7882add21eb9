package kotlinx.android.synthetic.main.activity_feedback

import android.app.Activity
import android.widget.EditText
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dordedex.snapcam.R

// Views of layout activity_feedback, as the removed synthetic-views compiler plugin offered them
val Activity.cl_root: ConstraintLayout get() = findViewById(R.id.cl_root)
val Activity.iv_back: ImageView get() = findViewById(R.id.iv_back)
val Activity.iv_send: ImageView get() = findViewById(R.id.iv_send)
val Activity.et_content: EditText get() = findViewById(R.id.et_content)

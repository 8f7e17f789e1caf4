package kotlinx.android.synthetic.main.itm_setting_btn.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.brideto.R

// The views of res/layout/itm_setting_btn.xml, as the Kotlin Android Extensions gave them.
val View.tvTitle: TextView get() = findViewById(R.id.tvTitle)
val View.ivArrow: ImageView? get() = findViewById(R.id.ivArrow)
val View.pbLoading: ProgressBar? get() = findViewById(R.id.pbLoading)

package kotlinx.android.synthetic.main.act_setting_network

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.brideto.R
import com.google.android.material.tabs.TabLayout
import ir.midenor.needtool.views.A3Toolbar

// The views of res/layout/act_setting_network.xml, as the Kotlin Android Extensions gave them.
val Activity.toolbar: A3Toolbar get() = findViewById(R.id.toolbar)
val Activity.tabLayout: TabLayout get() = findViewById(R.id.tabLayout)
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)

/*
 * Activity extension getters for the help screen's three images and its button. Each one is found
 * again by id on every read and never cached.
 */
package kotlinx.android.synthetic.main.act_helpwifichange

import android.app.Activity
import android.widget.ImageView
import com.brideto.R
import com.google.android.material.button.MaterialButton

// The views of res/layout/act_helpwifichange.xml, as the Kotlin Android Extensions gave them.
val Activity.imgSetting: ImageView get() = findViewById(R.id.imgSetting)
val Activity.imgSettingOtherPermission: ImageView get() = findViewById(R.id.imgSettingOtherPermission)
val Activity.imgSettingOtherPermissionWifiChangeAccept: ImageView get() = findViewById(R.id.imgSettingOtherPermissionWifiChangeAccept)
/**
 * Typed as MaterialButton, so the view with this id must be one.
 */
val Activity.btnGo: MaterialButton get() = findViewById(R.id.btnGo)

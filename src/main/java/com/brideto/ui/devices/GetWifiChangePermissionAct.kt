/*
 * Shows a help screen with three language-specific screenshots on granting a permission, then
 * sends the user to this app's system details settings. Every image starts hidden. Picasso loads
 * each one from a URL built from the device language code, shows it on success and keeps it hidden
 * on error. The lifecycle hooks log, report start and stop to Countly, store window focus in App
 * and dismiss open dialogs on destroy.
 */
package com.brideto.ui.devices

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import com.brideto.App
import com.brideto.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.act_helpwifichange.*
import ly.count.android.sdk.Countly
import app.ui.TransitionActivity
import app.ui.getLocale
import utils.setSafeOnClickListener

class GetWifiChangePermissionAct : TransitionActivity() {

    private val tag = "GetWifiChangePermissionAct"

    override fun screenName() = tag

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        App.log("$tag > onCreate()")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_helpwifichange)

        // Picks the per-language image names. For example, language "de" produces
        // img_de_setting.jpg.
        val langCode = resources.getLocale().language

        // Each image shows only after its own load succeeds, so a failed download leaves no empty
        // frame.
        imgSetting?.visibility = View.GONE
        imgSettingOtherPermission?.visibility = View.GONE
        imgSettingOtherPermissionWifiChangeAccept?.visibility = View.GONE

        Picasso.get().load("https://images.example/app/resources/img_${langCode}_setting.jpg").placeholder(R.drawable.ic_loading).into(imgSetting, object: Callback {
            override fun onSuccess() {
                imgSetting?.visibility = View.VISIBLE
            }

            override fun onError(e: Exception) {
                imgSetting?.visibility = View.GONE
            }
        })

        Picasso.get().load("https://images.example/app/resources/img_${langCode}_setting_otherpermission.jpg").placeholder(R.drawable.ic_loading).into(imgSettingOtherPermission, object: Callback {
            override fun onSuccess() {
                imgSettingOtherPermission?.visibility = View.VISIBLE
            }

            override fun onError(e: Exception) {
                imgSettingOtherPermission?.visibility = View.GONE
            }
        })

        Picasso.get().load("https://images.example/app/resources/img_${langCode}_setting_otherpermission_wifichange_accept.jpg").placeholder(R.drawable.ic_loading).into(imgSettingOtherPermissionWifiChangeAccept, object: Callback {
            override fun onSuccess() {
                imgSettingOtherPermissionWifiChangeAccept?.visibility = View.VISIBLE
            }

            override fun onError(e: Exception) {
                imgSettingOtherPermissionWifiChangeAccept?.visibility = View.GONE
            }
        })

        // Calling finish first means that coming back from the settings page does not return to
        // this help screen. Uri.fromParts builds "package:<packageName>", which opens this app's
        // own details page.
        btnGo?.setSafeOnClickListener {
            App.log("$tag > onCreate() > btnGo setSafeOnClickListener")
            finish()
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = Uri.fromParts("package", packageName, null) })
        }
    }

    override fun onDestroy() {
        // Open dialogs are dismissed while the activity still exists, before super tears it down.
        App.dismissAllDialogs()
        super.onDestroy()
    }

    override fun onStart() {
        App.log("$tag > onStart()")
        super.onStart()
        Countly.sharedInstance().onStart(this)
    }

    override fun onStop() {
        App.log("$tag > onStop()")
        super.onStop()
        Countly.sharedInstance().onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Stores focus in shared App state so that other code can see whether a window of the app
        // has focus.
        App.isFocused = hasFocus
    }

    companion object {
        /**
         * Runs once when the class loads, before any instance inflates its layout, so that
         * AppCompat can load vector drawables from resources.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }
}

/*
 * Activity extension getters for the main screen's views. Each read calls findViewById again, so
 * nothing is cached, and a read only finds the view while this layout is the activity's content.
 * The declared type is cast onto whatever view carries the id. A layout that changes a view's
 * class therefore makes the matching getter fail with ClassCastException when read.
 */
package kotlinx.android.synthetic.main.act_main

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.brideto.R
import com.brideto.ui.devices.NavMenuItem
import com.daimajia.slider.library.SliderLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import ir.midenor.pullrefreshlayout.PullRefreshLayout
import nl.joery.animatedbottombar.AnimatedBottomBar

// The views of res/layout/act_main.xml that MainAct uses, as the Kotlin Android Extensions gave them.
val Activity.scvMenu: ScrollView get() = findViewById(R.id.scvMenu)
/**
 * Each read costs a search of the view tree, so code that reads one of these in a loop should keep
 * the result in a local.
 */
val Activity.rltContentMainContainer: RelativeLayout get() = findViewById(R.id.rltContentMainContainer)
val Activity.rltActions: RelativeLayout get() = findViewById(R.id.rltActions)
val Activity.rltExpand: RelativeLayout get() = findViewById(R.id.rltExpand)
val Activity.rltSplash: RelativeLayout get() = findViewById(R.id.rltSplash)
val Activity.frmActions: FrameLayout get() = findViewById(R.id.frmActions)
/**
 * The buttons below are typed as AppCompatImageButton, and the views with these ids must be of
 * that class at runtime for the cast to succeed.
 */
val Activity.imgbMenu: AppCompatImageButton get() = findViewById(R.id.imgbMenu)
val Activity.imgbConnection: AppCompatImageButton get() = findViewById(R.id.imgbConnection)
val Activity.imgbDebug: AppCompatImageButton get() = findViewById(R.id.imgbDebug)
val Activity.imgbToolbarSetting: AppCompatImageButton get() = findViewById(R.id.imgbToolbarSetting)
val Activity.imgbToolbarSelectRoundSwitch: AppCompatImageButton get() = findViewById(R.id.imgbToolbarSelectRoundSwitch)
val Activity.imgbToolbarSelectAll: AppCompatImageButton get() = findViewById(R.id.imgbToolbarSelectAll)
val Activity.imgbToolbarSelect: AppCompatImageButton get() = findViewById(R.id.imgbToolbarSelect)
val Activity.imgbToolbarDelete: AppCompatImageButton get() = findViewById(R.id.imgbToolbarDelete)
val Activity.imgvExpand: AppCompatImageView get() = findViewById(R.id.imgvExpand)
val Activity.prbConnection: ProgressBar get() = findViewById(R.id.prbConnection)
/**
 * The PullRefreshLayout; a refresh it starts stays on until finishRefreshing is called through
 * this getter or its timeout fires.
 */
val Activity.prl: PullRefreshLayout get() = findViewById(R.id.prl)
val Activity.sldMain: SliderLayout get() = findViewById(R.id.sldMain)
val Activity.bottombar: AnimatedBottomBar get() = findViewById(R.id.bottombar)
val Activity.fabChildLock: FloatingActionButton get() = findViewById(R.id.fabChildLock)
val Activity.tvwVersion: AppCompatTextView get() = findViewById(R.id.tvwVersion)
/**
 * The menu entries are typed as NavMenuItem, so each of these ids must belong to a view of that
 * class.
 */
val Activity.itmSetting: NavMenuItem get() = findViewById(R.id.itmSetting)
val Activity.itmChangelog: NavMenuItem get() = findViewById(R.id.itmChangelog)
val Activity.itmDemo: NavMenuItem get() = findViewById(R.id.itmDemo)
val Activity.itmPrivacy: NavMenuItem get() = findViewById(R.id.itmPrivacy)
val Activity.itmAboutUs: NavMenuItem get() = findViewById(R.id.itmAboutUs)
val Activity.itmContactUs: NavMenuItem get() = findViewById(R.id.itmContactUs)
val Activity.itmShareApp: NavMenuItem get() = findViewById(R.id.itmShareApp)
val Activity.itmExit: NavMenuItem get() = findViewById(R.id.itmExit)

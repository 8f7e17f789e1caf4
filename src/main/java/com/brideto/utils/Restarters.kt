package com.brideto.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Process
import app.ui.LocaleHelper

private fun Context.restartIntent(): Intent? =
    packageManager.getLaunchIntentForPackage(packageName)?.component?.let { Intent.makeRestartActivityTask(it) }

/** Starts the app's screens afresh in the given language, in the same process. */
class AppRestarter private constructor() {
    fun restart(activity: Activity, language: String) {
        LocaleHelper.setLocale(activity.applicationContext, language)
        activity.restartIntent()?.let { activity.startActivity(it) }
    }

    companion object {
        private val instance = AppRestarter()

        fun getInstance() = instance
    }
}

/** Starts the app anew in a new process, e.g. after its data was wiped: the launcher screen opens again. */
object ProcessRestarter {
    fun restart(context: Context) {
        context.restartIntent()?.let { context.startActivity(it) }
        Process.killProcess(Process.myPid())
    }
}

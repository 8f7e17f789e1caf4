package com.brideto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.batteryopt.NotifyHelper

/**
 * Registered by App at run time for SCREEN_ON and SCREEN_OFF: turning the screen on refreshes the
 * control notification.
 */
class ScreenStateBR : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_SCREEN_ON) NotifyHelper.onScreenOn2(context)
    }

    companion object {
        private var instance: ScreenStateBR? = null

        fun getInstance(): ScreenStateBR = instance ?: ScreenStateBR().also { instance = it }

        fun setInstance(receiver: ScreenStateBR?) {
            instance = receiver
        }
    }
}

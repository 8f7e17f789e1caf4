package com.brideto.data.local.models

import android.content.Context

import app.ui.getStringRes

import com.brideto.R

import java.util.Locale

/**
 * Lists the switch actions with numeric codes 0 through 5. Each constant supplies its own
 * localized label through getName.
 */
enum class ActionType(val code: Int) {
    OFF(0) {
        override fun getName(context: Context): String {
            // Locale.ROOT makes the lowercasing independent of the device language, so a label
            // such as an uppercase "I" is not lowercased by Turkish rules.
            return context.getStringRes(R.string.off).lowercase(Locale.ROOT)
        }
    },
    ON(1) {
        override fun getName(context: Context): String {
            return context.getStringRes(R.string.on).lowercase(Locale.ROOT)
        }
    },
    TOGGLE(2) {
        override fun getName(context: Context): String {
            return context.getStringRes(R.string.toggle).lowercase(Locale.ROOT)
        }
    },
    TRIG(3) {
        override fun getName(context: Context): String {
            return context.getStringRes(R.string.trig).lowercase(Locale.ROOT)
        }
    },
    PUSH(4) {
        override fun getName(context: Context): String {
            return context.getStringRes(R.string.push).lowercase(Locale.ROOT)
        }
    },
    PULL(5) {
        override fun getName(context: Context): String {
            return context.getStringRes(R.string.pull).lowercase(Locale.ROOT)
        }
    };

    /**
     * Each constant overrides this, so every action has a label.
     */
    abstract fun getName(context: Context): String
}

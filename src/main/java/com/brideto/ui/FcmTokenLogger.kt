/*
 * Function object that logs a received token at info level.
 */
package com.brideto.ui

import logging.Logger

internal object FcmTokenLogger : (String?) -> Unit {
    override fun invoke(p1: String?) {
        logFcmToken(p1)
    }

    fun logFcmToken(token: String?) {
        try {
            // A null token makes !! throw; the catch prints the trace instead of passing it on.
            Logger.info(token!!)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

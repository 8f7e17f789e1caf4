/*
 * Scheduled by App.onCreate to rewrite the app keys of queued Countly requests.
 */
package com.brideto

import ly.count.android.sdk.Countly

internal object OverwriteAppKeys : () -> Unit {

override fun invoke() {
    Countly.sharedInstance().requestQueueOverwriteAppKeys()
}
}

package com.brideto.data.local.models

import ly.count.android.sdk.Countly

/**
 * The analytics records that Countly keeps while the server can't be reached; MainAct syncs them
 * when the server is up again.
 */
class Record {
    companion object CREATOR {
        fun sync() {
            if (Countly.sharedInstance().isInitialized) Countly.sharedInstance().doStoredRequests()
        }
    }
}

/*
 * Saves notification bodies under an integer id and reads them back, both through the AppPrefs
 * instance for the given context.
 */
package app.batteryopt

import android.content.Context
import app.connection.AppPrefs

object NotificationHelper {
    fun sendNotification(context: Context, id: Int, body: String, silent: Boolean = false) {
        AppPrefs.getInstance(context).saveNotification(id, body, silent)
    }

    fun fetchStates(context: Context, id: Int): Array<String> {
        return AppPrefs.getInstance(context).getNotifications(id)
    }
}

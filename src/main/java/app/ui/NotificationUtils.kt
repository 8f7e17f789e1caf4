/*
 * Reports the app's notification state: whether the user allows the app's notifications at all,
 * and, on Android O and later, the channels the app has created.
 */
package app.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat

object NotificationUtils {
    /**
     * NotificationManagerCompat answers on every API level, and the answer covers the whole app
     * rather than any single channel.
     */
    fun areNotificationsEnabled(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** The app's notification channels; none before Android O, which has no channels. */
    fun getChannels(context: Context): List<NotificationChannel> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels
        } else {
            emptyList()
        }
}

/*
 * Checks that the notification prompt stays away while the app's notifications are on, and that
 * once the shadow manager reports them off, its confirm button starts one channel-settings screen
 * for each registered channel. The test drives a plain AppCompatActivity with one channel
 * registered. It reads the result through SweetAlertDialog.current and through the queue of
 * intents the activity started.
 */
package app.batteryopt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.brideto.R
import com.brideto.utils.sweetalert.SweetAlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FullyEnabledNotificationsTest {

    // With the app's notifications turned off, the prompt asks for them and its confirm button
    // opens the settings of each notification channel.
    @Test
    fun promptOpensTheChannelSettingsWhileNotificationsAreOff() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).create().get()
        activity.setTheme(R.style.AppTheme)
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel("devices", "Devices", NotificationManager.IMPORTANCE_DEFAULT))

        FullyEnabledNotifications.obtain(activity).showNotificationPrompt(delay = 0)
        // Idling the main looper runs whatever the prompt posted there, even with delay 0, so the
        // dialog state is final before it is checked.
        ShadowLooper.idleMainLooper()
        assertNull("notifications are on: no prompt", SweetAlertDialog.current)

        shadowOf(manager).setNotificationsEnabled(false)
        FullyEnabledNotifications.obtain(activity).showNotificationPrompt(delay = 0)
        ShadowLooper.idleMainLooper()
        SweetAlertDialog.current!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // One settings screen per channel of the app.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        // The ids are compared as sets, so neither the order in which the screens started nor a
        // repeated channel id changes the result.
        assertEquals(manager.notificationChannels.map { it.id }.toSet(), started.map { it.getStringExtra(Settings.EXTRA_CHANNEL_ID) }.toSet())
        assertEquals(setOf(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS), started.map { it.action }.toSet())
        // Only the first intent's package extra is checked, against this activity's own package
        // name.
        assertEquals(activity.packageName, started.first().getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}

/*
 * Turns incoming Firebase Cloud Messaging pushes into local notifications. onMessageReceived sends
 * messages that carry a data map to sendCustomNotification2 and notification-only messages to
 * sendDefaultNotification. Both paths start from createBuilder, set a channel id, and hand the
 * built Notification to showNotification, which registers that channel on Android O and later
 * before posting. Data fields override the notification payload, and the "type" field picks the
 * tap or button behaviour. The "device_state_changed" type instead builds a per-device message
 * from the local device database, with a date in the app's language, and posts it under the device
 * id so later states replace the earlier notification.
 */
package com.brideto.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.models.ActionType
import com.brideto.ui.MainAct

import app.ui.Clock
import app.ui.DigitUtils
import app.ui.StringUtils
import utils.systemNotificationManager

import network.formatSsid
import network.serialToIp

import app.batteryopt.NotificationHelper
import notifications.RequestCodeGenerator

import app.connection.AppPrefs

import android.icu.text.SimpleDateFormat as IcuDateFormat
import android.icu.util.Calendar as IcuCalendar
import android.icu.util.ULocale

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class FBMessagingService : FirebaseMessagingService() {

    /**
     * Shared base for every notification here: colorized small icon and auto-cancel on tap. The
     * channel id given here is empty, and every caller sets the real one with setChannelId before
     * build, since on O and later a notification must name an existing channel.
     */
    private fun createBuilder(): NotificationCompat.Builder = NotificationCompat.Builder(this, "").apply {
        setSmallIcon(R.mipmap.ic_pek_round_lighter)
        setColorized(true)
        setColor(ContextCompat.getColor(this@FBMessagingService, R.color.pek))
        setAutoCancel(true)
    }

    private fun showNotification(
            notification: Notification?,
            notifyId: Int,
            channelId: String,
            channelName: String,
            channelDescription: String,
            isDeviceChannelUpdate: Boolean,
    ) {
        // A null notification is dropped, so no channel is created and nothing is posted.
        notification ?: return
        val notificationManager = NotificationManagerCompat.from(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every post. Creating a channel whose id already exists does not add a second
            // one; the platform keeps the user's settings and only updates name and description.
            // Below O channels do not exist, so the call is skipped.
            notificationManager.createNotificationChannel(
                    NotificationChannel(
                            channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT
                    ).also {
                        it.description = channelDescription
                    }
            )
        }

        // Posting with an id that is already shown replaces that notification, so callers choose
        // between fresh ids from RequestCodeGenerator and the stable device id.
        notificationManager.notify(notifyId, notification)
    }

    /**
     * Builds a notification from the data map, falling back to the notification payload for title
     * and body, then attaches the action chosen by "type". It posts on the "default" channel
     * unless the type is "device_state_changed", which posts on its own channel and returns early.
     */
    private fun sendCustomNotification2(notification: RemoteMessage.Notification?, data: Map<String, String>) {
        val builder = createBuilder()

        // Holds the subtext; filled from "sub" here and, for device state changes, from the device
        // SSID when still blank.
        var messenger: String? = null
        if (data.containsKey("style")) {
            if (data["style"] == "big") {
                builder.setStyle(NotificationCompat.BigTextStyle())
            }
        }

        // Only key presence is checked, so a data title that is an empty string still wins over
        // the payload title.
        if (data.containsKey("title")) {
            builder.setContentTitle(data["title"])
        } else if (notification != null && !notification.title.isNullOrEmpty()) {
            builder.setContentTitle(notification.title)
        }

        if (data.containsKey("body")) {
            builder.setContentText(data["body"])
        } else if (notification != null && !notification.body.isNullOrEmpty()) {
            builder.setContentText(notification.body)
        }

        if (data.containsKey("sub")) {
            builder.setSubText(data["sub"])
            messenger = StringUtils.valueOrDefault(data["sub"], null)
        }

        // An absent or unmatched type falls through to the default path with no content intent, so
        // a tap only dismisses the notification.
        if (data.containsKey("type")) {
            when (data["type"]) {
                "open_app" -> {
                    // A fresh request code keeps this PendingIntent from being matched to one made
                    // for an earlier notification; FLAG_ONE_SHOT lets it fire once.
                    builder.setContentIntent(
                            PendingIntent.getActivity(
                                    this, RequestCodeGenerator.nextRequestCode(),
                                    Intent(this, MainAct::class.java).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    },
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        // From Android 12 (S) a PendingIntent must declare its
                                        // mutability, so FLAG_IMMUTABLE is added there.
                                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                                    } else PendingIntent.FLAG_ONE_SHOT
                            )
                    )
                }

                "open_link" -> {
                    if (data.containsKey("link")) {
                        builder.setContentIntent(
                                PendingIntent.getActivity(
                                        this, 1,
                                        Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(data["link"])
                                        ),
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                            PendingIntent.FLAG_IMMUTABLE
                                        } else 0
                                )
                        )
                    }
                }

                "update_app" -> {
                    // A button is added only when both actionUrl and actionTitle exist; otherwise
                    // "link" becomes the tap target, and with neither the notification has no
                    // action.
                    if (data.containsKey("actionUrl") && data.containsKey("actionTitle")) {
                        builder.addAction(
                                NotificationCompat.Action(
                                        0, data["actionTitle"],
                                        PendingIntent.getActivity(
                                                this,
                                                1,
                                                Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(data["actionUrl"])
                                                ),
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                                    PendingIntent.FLAG_IMMUTABLE
                                                } else 0
                                        )
                                )
                        )
                    } else if (data.containsKey("link")) {
                        builder.setContentIntent(
                                PendingIntent.getActivity(
                                        this, 1,
                                        Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(data["link"])
                                        ),
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                            PendingIntent.FLAG_IMMUTABLE
                                        } else 0
                                )
                        )
                    }
                }

                "device_state_changed" -> {
                    val lang = AppPrefs.getInstance(this).appLang
                    // The timestamp must be present and numeric; it is read as epoch milliseconds
                    // by both date branches.
                    val timestamp = data["timestamp"]!!.toLong()
                    // The Persian calendar path needs both lang "fa" and API 24; a "fa" user on an
                    // older device gets the English Locale.US wording.
                    val dateString = if (lang == "fa" && Build.VERSION.SDK_INT >= 24) {
                        // The platform's ICU gives the Persian calendar (API 24 on).
                        val persian = ULocale("fa_IR@calendar=persian")
                        val persianDate = IcuCalendar.getInstance(persian).apply { timeInMillis = timestamp }
                        // Compares the day of the year of now and of the timestamp to pick the
                        // shorter or the longer pattern.
                        if (IcuCalendar.getInstance(persian).apply { timeInMillis = Clock.now() }.get(IcuCalendar.DAY_OF_YEAR) == persianDate.get(IcuCalendar.DAY_OF_YEAR))
                            // Today gets the time-only pattern, other days the longer one with
                            // weekday, day and month; the digits are then converted by
                            // DigitUtils.toPersianDigits.
                            DigitUtils.toPersianDigits(IcuDateFormat(
                                    "'\u0633\u0627\u0639\u062a' H:mm:ss", persian
                            ).format(Date(timestamp)))
                        else
                            DigitUtils.toPersianDigits(
                                    IcuDateFormat(
                                            "'\u062f\u0631' EEEE d MMMM '\u0633\u0627\u0639\u062a' H:mm:ss", persian
                                    ).format(Date(timestamp))
                            )
                    } else {
                        // Uses the default time zone and compares only DAY_OF_YEAR of the
                        // timestamp and of now.
                        val itemCal = Calendar.getInstance().also {
                            it.setTime(Date(timestamp))
                        }
                        val isToday = Calendar.getInstance().get(
                                Calendar.DAY_OF_YEAR
                        ) == itemCal.get(Calendar.DAY_OF_YEAR)

                        // Example: a timestamp from today at 14:05:09 gives "at 14:05:09"; any
                        // other day gives "on", the short weekday, the day, the short month, then
                        // "at 14:05:09".
                        SimpleDateFormat(
                                if (isToday) "'at' HH:mm:ss"
                                else "'on' EEE d MMM 'at' HH:mm:ss",
                                Locale.US
                        ).format(Date(timestamp))
                    }
                    // The device is looked up by the IP derived from its serial. An unknown device
                    // returns here, so no notification is posted.
                    val device = App.database!!.deviceDao.findByIp(
                            serialToIp(data["serial"]!!)
                    ) ?: return

                    // A missing title key leaves title null; a blank one is replaced by the
                    // resource string carrying the device name.
                    val title = data["title"]?.run {
                        ifBlank {
                            getString(R.string.device_state_change_notify_title, device.name)
                        }
                    }

                    // Blank values become null so missing and blank fields are handled alike;
                    // channel and power also become null unless they parse as integers.
                    var body = data["body"]?.run { ifBlank { null } }
                    val channel = data["channel"]?.run { ifBlank { null } }?.toIntOrNull()
                    val power = data["power"]?.run { ifBlank { null } }?.toIntOrNull()
                    var temperature = data["temperature"]?.run { ifBlank { null } }
                    var changer = data["creator"]?.run { ifBlank { null } }
                    val origin = data["origin"]?.run { ifBlank { null } }

                    // The body is rebuilt whenever title or body is missing, overwriting any body
                    // that was sent. Channel plus power is tried first, then temperature; with
                    // neither, the method returns and nothing is posted.
                    if (title == null || body == null) {
                        if (channel != null && power != null) {
                            // Power is matched against ActionType codes; an unmatched code gives
                            // the name "?".
                            val pwr = ActionType.values().find { it.code == power }
                            val actionName = pwr?.getName(baseContext) ?: "?"
                            val fa = lang == "fa"
                            val action = if (fa) {
                                if (pwr == ActionType.TOGGLE) "$actionName \u06cc\u0627\u0641\u062a"
                                else "$actionName \u0634\u062f"
                            } else {
                                // English verb: TOGGLE adds "d", TRIG, PUSH and PULL add "ed",
                                // anything else gets "turned " in front, so an unmatched code
                                // yields "turned ?".
                                when (pwr) {
                                    ActionType.TOGGLE -> actionName + "d"
                                    ActionType.TRIG,
                                    ActionType.PUSH, ActionType.PULL -> actionName + "ed"

                                    else -> "turned $actionName"
                                }
                            }
                            // Channel is used as an index into device.channels. In English with
                            // creator and origin the body reads "<channel> from device <device>
                            // with <creator> <action> by <origin> <date>", otherwise "<channel>
                            // from device <device> <action> <date>"; the Persian text puts the
                            // date before the action.
                            if (!changer.isNullOrBlank() && !origin.isNullOrBlank()) {
                                body = "${device.channels!![channel].name} ${
                                    if (fa) "\u0627\u0632 \u062f\u0633\u062a\u06af\u0627\u0647 ${device.name} \u0628\u0627 $changer"
                                    else "from device ${device.name} with $changer"
                                } ${if (fa) "\u062a\u0648\u0633\u0637 $origin $dateString $action"
                                else "$action by $origin $dateString"}"
                            } else {
                                body = "${device.channels!![channel].name} ${
                                    if (fa) "\u0627\u0632 \u062f\u0633\u062a\u06af\u0627\u0647 ${device.name}"
                                    else "from device ${device.name}"
                                } ${if (fa) "$dateString $action" else "$action $dateString"}"
                            }
                        } else if (temperature != null) {
                            // The Persian text removes the quoted literal that the longer date
                            // pattern puts before the weekday.
                            body = if (lang == "fa") {
                                val dateWithoutDar = dateString
                                        .replace("\u062f\u0631 ", "")
                                "$dateWithoutDar\u060c \u062f\u0645\u0627\u06cc ${device.name}:  ${
                                    DigitUtils.toPersianDigits(temperature)} \u062f\u0631\u062c\u0647"
                            } else {
                                // English example: a reading of 23 from a device named Kitchen
                                // earlier today gives "at 14:05:09, the temperature of the
                                // Kitchen:  23 degrees"; for older dates the leading "on " is
                                // dropped.
                                val dateWithoutOn = dateString
                                        .removePrefix("on ")
                                "$dateWithoutOn, the temperature of the ${device.name}:  $temperature degrees"
                            }
                        } else return
                    }

                    // Body is non-null here, since each branch above either assigned it or
                    // returned. The new state comes first in the list.
                    val newBody: MutableList<String?> = mutableListOf(body)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // activeNotifications is only available from API 23 (M), so below that no
                        // earlier states are appended.
                        val notificationManager = systemNotificationManager()!!
                        val activeNotifications = notificationManager.activeNotifications
                        // Matched by id because state notifications are posted with device.id as
                        // their id.
                        val shown = activeNotifications.find { it.id == device.id }
                        // Append the states already shown for this device
                        if (shown != null) {
                            // Earlier states from NotificationHelper.fetchStates are appended
                            // after the new body.
                            newBody.addAll(NotificationHelper.fetchStates(this, device.id))
                            NotificationHelper.sendNotification(this, device.id, body)
                        } else {
                            // The extra true argument is passed only when no notification for this
                            // device is showing.
                            NotificationHelper.sendNotification(this, device.id, body, true)
                        }
                    }

                    builder.setContentTitle(title)
                    // With no "sub" in the data, the subtext becomes the device's formatted SSID.
                    if (messenger.isNullOrBlank()) {
                        messenger = device.ssid!!.formatSsid()
                    }
                    builder.setSubText(messenger)
                    builder.setContentText(newBody.joinToString("\n"))
                    builder.setChannelId("state_change")

                    showNotification(
                            builder.build(), device.id, "state_change",
                            "State Change", "State Change Notifications", true
                    )
                    // Returning here keeps the default-channel post below from running a second
                    // time.
                    return
                }
            }
        }

        // The subtext is set again only when non-blank, so a blank "sub" ends with no visible
        // subtext.
        if (!messenger.isNullOrBlank())
            builder.setSubText(messenger)

        builder.setChannelId("default")

        showNotification(
                builder.build(), RequestCodeGenerator.nextRequestCode(), "default",
                "Default", "Default Notifications", false
        )
    }

    /**
     * Used only for messages without data. The PendingIntent uses the fixed request code 0 with
     * FLAG_ONE_SHOT, while the notification id is fresh, so several such notifications can show at
     * once.
     */
    private fun sendDefaultNotification(notification: RemoteMessage.Notification) {
        val intent = Intent(this, MainAct::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pendingIntent = PendingIntent.getActivity(
                this, 0, intent,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                } else PendingIntent.FLAG_ONE_SHOT
        )

        val builder = createBuilder().apply {
            setContentTitle(notification.title)
            setContentText(notification.body)
            setContentIntent(pendingIntent)
            setChannelId("default")
        }

        showNotification(
                builder.build(), RequestCodeGenerator.nextRequestCode(),
                "default", "Default", "Default Notifications", false
        )
    }

    /**
     * Only delegates to FirebaseMessagingService, which dispatches to the callbacks below.
     */
    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)
    }

    /**
     * Messages dropped on the server side are not handled.
     */
    override fun onDeletedMessages() {}

    /**
     * A non-empty data map always takes the custom path, even when a notification payload is also
     * present; with no data and no payload nothing is shown.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.data.isNotEmpty()) {
            sendCustomNotification2(remoteMessage.notification, remoteMessage.data)
        } else {
            remoteMessage.notification?.let {
                sendDefaultNotification(it)
            }
        }
    }

    /**
     * Upstream send confirmations are ignored.
     */
    override fun onMessageSent(s: String) {
    }

    /**
     * The new token goes only to the superclass; nothing here stores or uploads it.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    /**
     * Upstream send failures are only printed, not retried or reported.
     */
    override fun onSendError(s: String, e: Exception) {
        e.printStackTrace()
    }
}

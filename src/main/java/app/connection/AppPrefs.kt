/*
 * Keeps app settings in one shared-preferences file opened from the given context and exposes each
 * setting as a typed property. Some properties read and write the store on every access. Others
 * keep a backing field that init loads once, and each set writes through to the store. With a null
 * context, every read returns its default and every write is dropped. Notification history is
 * stored per time key as a Gson-encoded string array.
 */
package app.connection

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import app.ui.CachedFactory
import app.ui.Clock
import app.ui.openPreferences
import com.google.gson.Gson

class AppPrefs private constructor(private val context: Context?) {
    /**
     * Instances are built only through the companion factory, which is handed the private
     * constructor.
     */
    companion object : CachedFactory<AppPrefs, Context>(::AppPrefs)

    private val preferences by lazy { context?.openPreferences("PEK") }
    private val gson by lazy { Gson() }

    var connectionType: Int
        get() = preferences?.getInt("int_connection_type", 0) ?: 0
        @SuppressLint("ApplySharedPref") set(value) {
            // This setter uses commit, which is synchronous, rather than apply, so the value is
            // persisted before the setter returns.
            preferences?.edit()?.putInt("int_connection_type", value)?.commit()
        }

    var showCyclicTimer: Boolean
        get() = preferences?.getBoolean("show_cyclictimer", false) ?: false
        set(value) {
            preferences?.edit()?.putBoolean("show_cyclictimer", value)?.apply()
        }

    var isChildLockActive: Boolean
        get() = preferences?.getBoolean("is_child_lock_active", false) ?: false
        set(value) {
            preferences?.edit()?.putBoolean("is_child_lock_active", value)?.apply()
        }

    var isChildLockEnabled: Boolean
        get() = preferences?.getBoolean("is_child_lock_enabled", false) ?: false
        set(value) {
            preferences?.edit()?.putBoolean("is_child_lock_enabled", value)?.apply()
        }

    /**
     * Both the enabled flag and the active flag must be true.
     */
    val isChildLockFullyActive: Boolean
        get() = isChildLockEnabled && isChildLockActive

    var broadcastAddressMethod: Int = 0
        set(value) {
            field = value
            preferences?.edit()?.putInt("broadcast_address_method", value)?.apply()
        }

    // Only the first non-zero timestamp is kept
    var firstOpenTs: Long = 0
        set(value) {
            // The first nonzero value wins. If init loads a stored 1000, a later set to 2000 is
            // ignored. If the store held 0, the first real value is kept.
            if (field == 0L) {
                field = value
                preferences?.edit()?.putLong("first_open_ts", value)?.apply()
            }
        }

    var frgLangShown: Boolean = false
        set(value) {
            field = value
            preferences?.edit()?.putBoolean("frg_lang_shown", value)?.apply()
        }

    var showControlNotification: Boolean = false
        set(value) {
            field = value
            preferences?.edit()?.putBoolean("show_control_notification", value)?.apply()
        }

    var dontShowWhitelistDozeModeDialog: Boolean = false
        set(value) {
            field = value
            preferences?.edit()?.putBoolean("dontshow_whitelist_doze_mode_dialog", value)?.apply()
        }

    var dontShowFullyEnabledNotificationsDialog: Boolean = false
        set(value) {
            field = value
            preferences?.edit()?.putBoolean("dontshow_fully_enabled_notifications_dialog", value)?.apply()
        }

    var channelInfoPopupShow: Boolean? = null
        set(value) {
            field = value
            value?.let {
                preferences?.edit()?.putBoolean("channel_info_popup_show", it)?.apply()
            }
        }

    var appLang: String = ""
        set(value) {
            field = value
            preferences?.edit()?.putString("app_lang", value)?.apply()
        }

    var notificationVersion: Int = 1
        set(value) {
            field = value
            preferences?.edit()?.putInt("notification_version", value)?.apply()
        }

    /**
     * Init runs after the property initializers above, so each assignment goes through its setter
     * and writes the loaded value straight back to the store.
     */
    init {
        broadcastAddressMethod = preferences?.getInt("broadcast_address_method", 0) ?: 0
        firstOpenTs = preferences?.getLong("first_open_ts", 0) ?: 0
        frgLangShown = preferences?.getBoolean("frg_lang_shown", false) ?: false
        appLang = preferences?.getString("app_lang", "") ?: ""
        notificationVersion = preferences?.getInt("notification_version", 1) ?: 1
        // The default here is true, unlike the false field initializer, so a fresh install reports
        // the control notification as shown.
        showControlNotification = preferences?.getBoolean("show_control_notification", true) ?: true
        dontShowWhitelistDozeModeDialog = preferences?.getBoolean("dontshow_whitelist_doze_mode_dialog", false) ?: false
        dontShowFullyEnabledNotificationsDialog = preferences?.getBoolean("dontshow_fully_enabled_notifications_dialog", false) ?: false
        // The contains check keeps "never set" (null) apart from a stored false. Assigning null
        // writes nothing.
        channelInfoPopupShow = if (preferences?.contains("channel_info_popup_show") == true) preferences?.getBoolean("channel_info_popup_show", false) else null
    }

    /**
     * An error entry replaces the history with itself alone. Otherwise the new entry is placed
     * before the previous five returned by getNotifications, so up to six are stored but only five
     * are read back.
     */
    fun saveNotification(time: Int, notification: String, isError: Boolean) {
        preferences?.edit()?.let { editor ->
            val gson = Gson()
            // Newest entry goes first
            val arr = mutableListOf(notification)
            if (!isError) {
                arr.addAll(getNotifications(time))
            }
            editor.putString("notifications_$time", gson.toJson(arr))?.apply()
        }
    }

    fun getNotifications(time: Int): Array<String> {
        val gson = Gson()
        // A missing key decodes the "[]" default to an empty array.
        val notifications = gson.fromJson(preferences?.getString("notifications_$time", "[]"), Array<String>::class.java)
        return notifications.take(5).toTypedArray()
    }

    /**
     * Commits an empty edit synchronously, so the call blocks until that commit finishes.
     */
    @SuppressLint("ApplySharedPref") fun sync() { preferences?.edit()?.commit() }

    fun isIgnoredAppUpdate(version: Long) = preferences?.getBoolean("ignored_app_update_versioncode_$version", false) ?: false

    /**
     * The age in milliseconds is integer-divided by 86,400,000, which floors it: 36 hours counts
     * as 1 day. A firstOpenTs of 0 makes the age very large.
     */
    fun isFirstOpenOlderThan(minDays: Int): Boolean = (Clock.now() - firstOpenTs) / (1000 * 60 * 60 * 24) >= minDays

    fun checkChildLockPattern(pattern: ArrayList<Int>): Boolean {
        // The default joinToString separator turns [1, 2, 3] into "1, 2, 3". The comparison is
        // exact and order-sensitive, and an unset pattern ("") matches only an empty list.
        val patternStr = pattern.joinToString()
        val cmpPatternStr = preferences?.getString("child_lock_pattern", "") ?: ""
        return patternStr == cmpPatternStr
    }

    fun setIgnoredAppUpdate(version: Long, state: Boolean) {
        preferences?.edit()?.putBoolean("ignored_app_update_versioncode_$version", state)?.apply()
    }

    fun activateChildLock() {
        // Activation is ignored unless the lock is enabled.
        if (isChildLockEnabled) {
            isChildLockActive = true
        }
    }

    fun setChildLockPattern(pattern: ArrayList<Int>) {
        // This must use the same joinToString format as checkChildLockPattern, or the comparison
        // there will fail.
        preferences?.edit()?.putString("child_lock_pattern", pattern.joinToString())?.apply()
    }
}

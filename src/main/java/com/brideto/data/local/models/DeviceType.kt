/*
 * Catalogues the device models the app recognises. Each constant pairs a channel count and a
 * DeviceType2 group with a typeName that lookups compare against a normalised SSID or device name.
 * Display names come from knownName, which mostly builds on the group's own name. It picks a
 * Persian phrasing when the app locale's language is "fa" and an English one otherwise. The
 * companion lookups return the first constant whose typeName matches and fall back to VARIOUS when
 * nothing matches or the input is null.
 */
package com.brideto.data.local.models

import android.content.Context
import androidx.annotation.Keep
import com.brideto.R
import com.brideto.data.local.db.models.Device
import app.ui.getLocale
import app.ui.getStringRes
import wifi.normalizeDeviceName
import wifi.normalizeSsid
import java.util.Locale

@Keep
enum class DeviceType {

    /**
     * VARIOUS is the fallback that both companion lookups return, so any unrecognised or null SSID
     * resolves to a one-channel device with the plain group name.
     */
    VARIOUS {
        override val channels: Int = 1
        override val group = DeviceType2.VARIOUS
        override val typeName = "VARIOUS"

        // showGeneration is ignored here. The display name is exactly the group's name.
        override fun knownName(context: Context?, showGeneration: Boolean) = group.name(context)
    },

    B_PATROM {
        override val channels: Int = 1
        override val group = DeviceType2.PSH212
        override val typeName = "PSH212B"

        override fun knownName(context: Context?, showGeneration: Boolean) = group.name(context)
    },

    TERMINAL_CH_1 {
        override val channels: Int = 1
        override val group = DeviceType2.PSH213
        override val typeName = "PSH213"

        // A null context makes the locale chain yield null, so the English branch is taken.
        // Lowercasing uses Locale.US, so the result does not depend on the device's default
        // locale. For example, a group name "Ab Cd" becomes "Single-channel ab cd".
        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) + " تک کانال" else "Single-channel " + group.name(context).lowercase(
                Locale.US)
                    )
    },

    TERMINAL_CH_2 {
        override val channels: Int = 2
        override val group = DeviceType2.PSH213
        override val typeName = "PSH213-2"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) + " دو کانال" else "Dual-channel " + group.name(context).lowercase(
                Locale.US)
                    )
    },

    TERMINAL_B_CH_2 {
        override val channels: Int = 2
        override val group = DeviceType2.PSH213
        override val typeName = "PSH213B-2"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) + " دو کانال" else "Dual-channel " + group.name(context).lowercase(
                Locale.US)
                    )
    },

    TERMINAL_CH_4 {
        override val channels: Int = 4
        override val group = DeviceType2.PSH213
        override val typeName = "PSH213-4"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) + " چهار کانال" else "4-channel " + group.name(context).lowercase(
                Locale.US)
                    )
    },

    TERMINAL_C_CH_4 {
        override val channels: Int = 4
        override val group = DeviceType2.PSH213
        override val typeName = "PSH213C-4"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) + " چهار کانال" else "4-channel " + group.name(context).lowercase(
                Locale.US)
                    )
    },

    TERMINAL_CH_6 {
        override val channels: Int = 6
        override val group = DeviceType2.PSH213
        override val typeName = "PSH213-6"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) + " شش کانال" else "6-channel " + group.name(context).lowercase(
                Locale.US)
                    )
    },

    TERMINAL_CH_40 {
        override val channels: Int = 40
        override val group = DeviceType2.PSH213
        override val typeName = "PSH213-40"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) + " چهل کانال" else "40-channel " + group.name(context).lowercase(
                Locale.US)
                    )
    },

    TERMINAL_P_CH_1 {
        override val channels: Int = 1
        override val group = DeviceType2.PSH213
        override val typeName = "PSH213P"

        // This variant ignores the group name entirely and returns fixed text in both languages,
        // unlike its siblings in the same group.
        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                "کنتاکتور هوشمند تک کانال" else "Single-channel smart contactor")
    },

    SOCKET_CH_2 {
        override val channels: Int = 2
        override val group = DeviceType2.PSH214
        override val typeName = "PSH214-2"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) + " دو کانال" else "Dual-channel " + group.name(context).lowercase(
                Locale.US)
                    )
    },

    SOCKET_CH_4 {
        override val channels: Int = 4
        override val group = DeviceType2.PSH214
        override val typeName = "PSH214-4"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) + " چهار کانال" else "4-channel " + group.name(context).lowercase(
                Locale.US)
                    )
    },

    SOCKET_CH_6 {
        override val channels: Int = 6
        override val group = DeviceType2.PSH214
        override val typeName = "PSH214-6"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) + " شش کانال" else "6-channel " + group.name(context).lowercase(
                Locale.US)
                    )
    },

    SOCKET_B_CH_2 {
        override val channels: Int = 2
        override val group = DeviceType2.PSH214
        override val typeName = "PSH214B-2"

        // Like TERMINAL_P_CH_1, the B socket variants return fixed strings rather than deriving
        // from the group name.
        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                "محافظ هوشمند دو کانال" else "Dual-channel smart power protector")
    },

    SOCKET_B_CH_4 {
        override val channels: Int = 4
        override val group = DeviceType2.PSH214
        override val typeName = "PSH214B-4"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                "محافظ هوشمند چهار کانال" else"4-channel smart power protector")
    },

    COOLER_CTRL {
        // The base cooler controller reports three channels, while the B, C and M variants report
        // four.
        override val channels: Int = 3
        override val group = DeviceType2.PSH215
        override val typeName = "PSH215"

        override fun knownName(context: Context?, showGeneration: Boolean) = group.name(context)
    },

    COOLER_CTRL_B {
        override val channels: Int = 4
        override val group = DeviceType2.PSH215
        override val typeName = "PSH215B"

        // With showGeneration true, which is the default, the new_generation string is appended in
        // parentheses after the group name. With false, only the group name is returned, so the B
        // and C variants then read the same as COOLER_CTRL.
        override fun knownName(context: Context?, showGeneration: Boolean) =
            group.name(context) + if (showGeneration) " (${context?.getStringRes(R.string.new_generation)})" else ""
    },

    COOLER_CTRL_C {
        override val channels: Int = 4
        override val group = DeviceType2.PSH215
        override val typeName = "PSH215C"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            group.name(context) + if (showGeneration) " (${context?.getStringRes(R.string.new_generation)})" else ""
    },

    COOLER_CTRL_M {
        override val channels: Int = 4
        override val group = DeviceType2.PSH215
        override val typeName = "PSH215M"

        // The Persian branch removes the "کنترلر " word and appends a suffix. The English branch
        // lowercases with Locale.ROOT and then removes " controller". That removal only matches
        // after lowercasing, so "X Controller" becomes "x". A group name without that word keeps
        // its full lowercased text after the prefix.
        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context).replace("کنترلر ", "") + " مهر صنعت" else
                "Mehr Sanat " + group.name(context).lowercase(Locale.ROOT).replace(" controller", ""))
    },

    REMOTE {
        override val channels: Int = 4
        override val group = DeviceType2.PSH115
        override val typeName = "PSH115"

        // Only the English form is lowercased. The Persian form is the group name unchanged.
        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context) else group.name(context).lowercase(Locale.US))
    },

    WALLSOCKET {
        override val channels: Int = 1
        override val group = DeviceType2.PSH216
        override val typeName = "PSH216"

        // The group name is treated as a template in which every "?" is replaced by the
        // model-specific word. If the group name contains no "?", it is returned unchanged.
        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context).replace("?", "پریز") else group.name(context).replace("?", "Socket"))
    },

    WALLSWITCH {
        override val channels: Int = 2
        override val group = DeviceType2.PSH216
        override val typeName = "PSH216-2"

        // WALLSWITCH and WALLSWITCHB share the same group and produce identical names. Only
        // typeName tells them apart.
        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context).replace("?", "کلید") else group.name(context).replace("?", "Switch"))
    },

    WALLSWITCHB {
        override val channels: Int = 2
        override val group = DeviceType2.PSH216
        override val typeName = "PSH216B-2"

        override fun knownName(context: Context?, showGeneration: Boolean) =
            (if (context?.resources?.let { getLocale(it) }?.language == "fa")
                group.name(context).replace("?", "کلید") else group.name(context).replace("?", "Switch"))
    },

    CONTROL_CENTER {
        // The control centre reports zero channels, the only constant to do so.
        override val channels: Int = 0
        override val group = DeviceType2.PSH200
        override val typeName = "PSH200"

        override fun knownName(context: Context?, showGeneration: Boolean) = group.name(context)
    },

    LANBEZO_SENSOR {
        override val channels: Int = 1
        override val group = DeviceType2.PSH203
        override val typeName = "PSH203"

        override fun knownName(context: Context?, showGeneration: Boolean) = group.name(context)
    };

    /**
     * The default showGeneration = true declared here applies to every override when callers omit
     * the argument.
     */
    abstract fun knownName(context: Context?, showGeneration: Boolean = true): String
    /**
     * Number of switchable channels the model exposes. It ranges from 0 to 40 across the
     * constants.
     */
    abstract val channels: Int
    abstract val group: DeviceType2
    /**
     * Must already be in the form that normalizeSsid produces, because fromSsid compares it with
     * that output by plain equality.
     */
    abstract val typeName: String

    companion object {
        /**
         * A null device, or one with a null ssid, resolves to VARIOUS through fromSsid.
         */
        fun fromDevice(device: Device?) = fromSsid(device?.ssid)
        /**
         * Only the input is normalised. For example, an SSID that normalises to "PSH213-2" returns
         * TERMINAL_CH_2, while one normalising to anything not listed returns VARIOUS. values()
         * builds a new array on each call.
         */
        fun fromSsid(ssid: String?): DeviceType =
            ssid?.normalizeSsid()?.let { ssid1 ->
                DeviceType.values().firstOrNull { it.typeName == ssid1 }
            } ?: DeviceType.VARIOUS

        /**
         * Both sides pass through normalizeDeviceName, so typeNames match even when their raw form
         * differs from the normalised input. If normalisation maps two typeNames to the same
         * value, the constant declared earlier wins because firstOrNull stops at the first match.
         */
        fun fromNormalizedSsid(ssid: String?): DeviceType =
            ssid?.normalizeDeviceName()?.let { ssid1 ->
                DeviceType.values().firstOrNull { it.typeName.normalizeDeviceName() == ssid1 }
            } ?: DeviceType.VARIOUS
    }
}

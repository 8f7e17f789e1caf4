/*
 * Models one controllable channel of a device and moves it between several forms. Gson reads and
 * writes it by the @SerializedName keys, toJson builds the same key set as an org.json object, and
 * writeToParcel with the Parcel constructor carries it across Android components. The companion
 * builds the default channel list for a device group and converts click delays between seconds and
 * milliseconds with a 700 ms floor. The JSON keys, the parcel order, equals, hashCode and toString
 * all follow the constructor properties, so a new property has to be added to each of them. clone
 * depends on toJson and Gson agreeing on those keys.
 */
package com.brideto.data.local.models

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.brideto.R
import app.connection.AppPrefs
import app.ui.DigitUtils
import app.ui.ParcelEnumUtil
import app.ui.getStringRes
import org.json.JSONObject
import java.io.Serializable
import kotlin.math.roundToLong

/**
 * Many properties come paired with a ...Fixed flag. Nothing in this class reads those flags; it
 * only stores, copies and compares them. Because equals, hashCode and toString are written out
 * below, they replace the data class versions. copy and the componentN functions are still
 * generated from the constructor.
 */
@Keep
data class Channel(
    @Expose
    @SerializedName("id")
    var id: Int = 0,

    @Expose
    @SerializedName("group")
    var group: Int = 0,

    @Expose
    @SerializedName("type")
    var type: Int = 0,

    @Expose
    @SerializedName("name")
    var name: String = "",

    @Expose
    @SerializedName("name_fixed")
    var nameFixed: Boolean = false,

    @Expose
    @SerializedName("name_color")
    var nameColor: Int = -1,

    @Expose
    @SerializedName("name_color_fixed")
    var nameColorFixed: Boolean = true,

    @Expose
    @SerializedName("icon")
    var icon: String = "",

    @Expose
    @SerializedName("icon_fixed")
    var iconFixed: Boolean = true,

    @Expose
    @SerializedName("icon_tint")
    var iconTint: Int = -1,

    @Expose
    @SerializedName("icon_tint_fixed")
    var iconTintFixed: Boolean = true,

    @Expose
    @SerializedName("background_color")
    var backgroundColor: Int = Color.parseColor("#5a5a5a"),

    @Expose
    @SerializedName("background_color_fixed")
    var backgroundColorFixed: Boolean = true,

    @Expose
    @SerializedName("cmd")
    var cmd: String = "",

    @Expose
    @SerializedName("learn_enabled")
    var learnEnabled: Boolean = false,

    @Expose
    @SerializedName("frequency")
    var frequency: String = "",

    @Expose
    @SerializedName("data")
    var data: String = "",

    @Expose
    @SerializedName("active_output")
    var activeOutput: Boolean = true,

    @Expose
    @SerializedName("activable_output")
    val activableOutput: Boolean = false,

    @Expose
    @SerializedName("traditional_input_mode")
    var traditionalInputMode: Int = 0,

    @Expose
    @SerializedName("changeable_traditional_input_mode")
    val changeableTraditionalInputMode: Boolean = false,

    @Expose
    @SerializedName("power_onoff_state")
    var powerOnOffState: Int = 0,

    @Expose
    @SerializedName("changeable_power_onoff_state")
    var changeablePowerOnOffState: Boolean = false,

    @Expose
    @SerializedName("click_action")
    var clickAction: SwitchMode = SwitchMode.TOGGLE_ON_OFF,

    @Expose
    @SerializedName("click_action_fixed")
    var clickActionFixed: Boolean = false,

    @Expose
    @SerializedName("timeout")
    var timeout: Float = 0.0f,

    @Expose
    @SerializedName("timeout_fixed")
    var timeoutFixed: Boolean = true,

    @Expose
    @SerializedName("power_protection_enabled")
    var powerProtectionEnabled: Boolean = false,

    @Expose
    @SerializedName("power_protection_active")
    var powerProtectionActive: Boolean = false,

    @Expose
    @SerializedName("power_protection_timeout")
    var powerProtectionTimeout: Int = 3,

    @Expose
    @SerializedName("battery_charging_protection_active")
    var batteryChargingProtectionActive: Boolean = false,

    @Expose
    @SerializedName("custom_code")
    var customCode: String = "",

    @Expose
    @SerializedName("two_step_action")
    var twoStepAction: Boolean = false,

    @Expose
    @SerializedName("unlocked_at")
    var unlockedAt: Long = 0L,

    @Expose
    @SerializedName("order")
    var order: Int = 0,

    @Expose
    @SerializedName("order_fixed")
    var orderFixed: Boolean = true,

    @Expose
    @SerializedName("deletable")
    var deletable: Boolean = false

) : Parcelable, Serializable, Cloneable {

    // Declared in the body rather than the constructor, so it is left out of equals, hashCode,
    // toString, toJson and the parcel. A channel rebuilt from a parcel or from clone therefore
    // starts with false.
    var isSelected : Boolean = false


    // Falls back to "power" when name is empty or only whitespace, so the returned text is never
    // blank.
    fun contentDescription(): String {
        return if (name.isBlank()) "power" else name
    }

    // Each key is the same as the @SerializedName of the property it holds, which lets clone hand
    // this object straight back to Gson. isSelected is not written.
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("group", group)
            put("type", type)
            put("name", name)
            put("name_fixed", nameFixed)
            put("name_color", nameColor)
            put("name_color_fixed", nameColorFixed)
            put("icon", icon)
            put("icon_fixed", iconFixed)
            put("icon_tint", iconTint)
            put("icon_tint_fixed", iconTintFixed)
            put("background_color", backgroundColor)
            put("background_color_fixed", backgroundColorFixed)
            put("cmd", cmd)
            put("learn_enabled", learnEnabled)
            put("frequency", frequency)
            put("data", data)
            put("active_output", activeOutput)
            put("activable_output", activableOutput)
            put("traditional_input_mode", traditionalInputMode)
            put("changeable_traditional_input_mode", changeableTraditionalInputMode)
            put("power_onoff_state", powerOnOffState)
            put("changeable_power_onoff_state", changeablePowerOnOffState)
            put("click_action", clickAction)
            put("click_action_fixed", clickActionFixed)
            put("timeout", timeout)
            put("timeout_fixed", timeoutFixed)
            put("power_protection_enabled", powerProtectionEnabled)
            put("power_protection_active", powerProtectionActive)
            put("power_protection_timeout", powerProtectionTimeout)
            put("battery_charging_protection_active", batteryChargingProtectionActive)
            put("custom_code", customCode)
            put("two_step_action", twoStepAction)
            put("unlocked_at", unlockedAt)
            put("order", order)
            put("order_fixed", orderFixed)
            put("deletable", deletable)
        }
    }

    // Naming the companion CREATOR gives Channel the static CREATOR field that the Android
    // Parcelable machinery looks up. This object is both the parcel factory and the holder of the
    // helpers below.
    companion object CREATOR : Parcelable.Creator<Channel> {

        /**
         * Turns a zero-based index into a one-based label and writes it in Persian digits when the
         * stored app language is "fa". For example, index 2 gives "3" in any other language. It is
         * used only to build default channel names.
         */
        private fun formatChannelNumber(context: Context, number: Int): String {
            val lang = AppPrefs.get(context).appLang
            val channelNumber = number + 1
            return if (lang == "fa") {
                DigitUtils.toPersianDigits(channelNumber.toString())
            } else {
                channelNumber.toString()
            }
        }

        /**
         * Delegates to the secondary constructor, which reads the fields in the same order
         * writeToParcel wrote them.
         */
        override fun createFromParcel(parcel: Parcel): Channel {
            return Channel(parcel)
        }

        /**
         * Required by Parcelable.Creator; every slot stays null until the caller fills it.
         */
        override fun newArray(size: Int): Array<Channel?> {
            return arrayOfNulls(size)
        }

        const val UNLOCK_TIMEOUT = 3000

        // Seconds to milliseconds, never below the minimum delay of 700 ms
        fun doubleSecondsToMillis(seconds: Double): Long {
            // roundToLong rounds to the nearest whole millisecond. So 1.2346 s gives 1235 ms, and
            // 0.5 s gives 500 ms, which the clamp then lifts to 700. A NaN input makes roundToLong
            // throw IllegalArgumentException.
            val millis = (seconds * 1000).roundToLong()
            return clampDelayMillis(millis)
        }

        /**
         * Widens to Double first, so 1.1f arrives as about 1.1000000238 and still rounds to 1100
         * ms. The PSH213 default of 1.5f gives 1500 ms.
         */
        fun floatSecondsToMillis(seconds: Float): Long {
            return doubleSecondsToMillis(seconds.toDouble())
        }

        /**
         * Only a lower bound is enforced. Zero and negative values become 700, while large values
         * pass through unchanged.
         */
        fun clampDelayMillis(millis: Long): Long {
            if (millis < 700) return 700
            return millis
        }

        /**
         * Plain division with no clamp, so it is not an exact inverse of the helpers above. 300 ms
         * becomes 0.3 s here, but converting 0.3 s back gives 700 ms.
         */
        fun millisToSeconds(millis: Long): Float {
            return millis.toFloat() / 1000.0f
        }


        /**
         * Returns an empty array when context is null, when type is null (its group then matches
         * no branch) or when the group has no entry. Numbered channels use zero-based ids and the
         * command "channel" followed by that id, while their display numbers start at 1. hwVersion
         * only affects whether the power on/off state can be changed.
         */
        fun createDefaultChannels(type: DeviceType?, context: Context?, hwVersion: Double?): Array<Channel> {
            if (context == null) {
                return emptyArray()
            }

            return when (type?.group) {
                // A fixed pair: id 0 with command "lamp" and id 1 with command "nightlight". All
                // other properties keep their defaults.
                DeviceType2.PSH212 -> {
                    arrayOf(
                        Channel(0, name = getStringRes(context, R.string.lamp), cmd = "lamp"),
                        Channel(1, name = getStringRes(context, R.string.nightlight), cmd = "nightlight")
                    )
                }
                // Builds one channel per type.channels. Only WALLSWITCH and WALLSWITCHB get an
                // activable output and a changeable input mode, and every channel in this group
                // has its click action locked.
                DeviceType2.PSH216 -> {
                    (0 until type.channels).map {
                        val activableOutput = arrayOf(DeviceType.WALLSWITCH, DeviceType.WALLSWITCHB).contains(type)
                        val changableInputMode = arrayOf(DeviceType.WALLSWITCH, DeviceType.WALLSWITCHB).contains(type)
                        // Elvis binds tighter than >=, so this reads as (hwVersion ?: 0.0) >= 5.0.
                        // Hardware 4.9 or an unknown version gives false; 5.0 and above gives
                        // true.
                        val changablePowerOnOff = hwVersion ?: 0.0 >= 5.0

                        // The name is the pole string resource followed by the one-based number,
                        // so index 1 gets the number 2.
                        val c = Channel(
                            id = it,
                            name = "${getStringRes(context, R.string.pole)} ${formatChannelNumber(context,it)}",
                            cmd = "channel$it",
                            activableOutput = activableOutput,
                            changeableTraditionalInputMode = changableInputMode,
                            changeablePowerOnOffState = changablePowerOnOff,
                            clickActionFixed = true
                        )

                        // Returns from the map lambda only, not from createDefaultChannels.
                        return@map c
                    }.toTypedArray()
                }
                // Output channels. TERMINAL_C_CH_4 and TERMINAL_P_CH_1 get learn mode and a
                // changeable input mode; other types in the group get neither.
                DeviceType2.PSH213 -> {
                    (0 until type.channels).map {
                        val lb = getStringRes(context, R.string.output)
                        val cmd = "channel$it"

                        // learn mode
                        val hasLearnMode = arrayOf(DeviceType.TERMINAL_C_CH_4, DeviceType.TERMINAL_P_CH_1).contains(type)
                        val changableInputMode = arrayOf(DeviceType.TERMINAL_C_CH_4, DeviceType.TERMINAL_P_CH_1).contains(type)
                        val changablePowerOnOff = hwVersion ?: 0.0 >= 5.0
                        // Stays above the 700 ms floor, because floatSecondsToMillis turns it into
                        // 1500 ms. timeoutFixed is set to false below, so this starting value is
                        // not locked.
                        val timeout = 1.5f

                        val c = Channel(
                            id = it,
                            name = "$lb ${formatChannelNumber(context,it)}",
                            cmd = cmd,
                            learnEnabled = hasLearnMode,
                            changeableTraditionalInputMode = changableInputMode,
                            changeablePowerOnOffState = changablePowerOnOff,
                            timeout = timeout,
                            timeoutFixed = false,
                        )

                        return@map c
                    }.toTypedArray()
                }
                // Socket outputs. Power protection is enabled only for SOCKET_B_CH_2 and
                // SOCKET_B_CH_4, and the click action is locked on every channel.
                // powerProtectionActive stays false and powerProtectionTimeout keeps its default
                // of 3.
                DeviceType2.PSH214 -> {
                    (0 until type.channels).map {
                        val lb = getStringRes(context, R.string.output)
                        val cmd = "channel$it"
                        val powerProtectionEnabled = arrayOf(DeviceType.SOCKET_B_CH_2, DeviceType.SOCKET_B_CH_4).contains(type)
                        val clickActionFixed = true
                        val changablePowerOnOff = hwVersion ?: 0.0 >= 5.0
                        val c = Channel(
                            id = it,
                            name = "$lb ${formatChannelNumber(context,it)}",
                            cmd = cmd,
                            changeablePowerOnOffState = changablePowerOnOff,
                            clickActionFixed = clickActionFixed,
                            powerProtectionEnabled = powerProtectionEnabled,
                        )

                        return@map c
                    }.toTypedArray()
                }
                // Chosen by exact type rather than by type.channels, with named commands instead
                // of "channelN". COOLER_CTRL_B adds "auto" for four channels and COOLER_CTRL_C
                // adds "auto" and "temperature" for five. COOLER_CTRL_M and any other type get the
                // same three channels.
                DeviceType2.PSH215 -> {
                    when (type) {
                        DeviceType.COOLER_CTRL_B -> {
                            arrayOf(
                                Channel(0, name = getStringRes(context, R.string.cooler), cmd = "power"),
                                Channel(1, name = getStringRes(context, R.string.waterpump), cmd = "water_pump"),
                                Channel(2, name = getStringRes(context, R.string.fanspeed), cmd = "speed"),
                                Channel(3, name = getStringRes(context, R.string.auto), cmd = "auto"),
                            )
                        }
                        DeviceType.COOLER_CTRL_M -> {
                            arrayOf(
                                Channel(0, name = getStringRes(context, R.string.cooler), cmd = "power"),
                                Channel(1, name = getStringRes(context, R.string.waterpump), cmd = "water_pump"),
                                Channel(2, name = getStringRes(context, R.string.fanspeed), cmd = "speed"),
                            )
                        }
                        DeviceType.COOLER_CTRL_C -> {
                            arrayOf(
                                Channel(0, name = getStringRes(context, R.string.cooler), cmd = "power"),
                                Channel(1, name = getStringRes(context, R.string.waterpump), cmd = "water_pump"),
                                Channel(2, name = getStringRes(context, R.string.fanspeed), cmd = "speed"),
                                Channel(3, name = getStringRes(context, R.string.auto), cmd = "auto"),
                                Channel(4, name = getStringRes(context, R.string.temperature), cmd = "temperature")
                            )
                        }
                        else -> {
                            arrayOf(
                                Channel(0, name = getStringRes(context, R.string.cooler), cmd = "power"),
                                Channel(1, name = getStringRes(context, R.string.waterpump), cmd = "water_pump"),
                                Channel(2, name = getStringRes(context, R.string.fanspeed), cmd = "speed")
                            )
                        }
                    }
                }
                // Names come from the group's own channelName and are marked nameFixed. Each
                // channel gets ON_THEN_OFF as a locked click action and customCode "0".
                DeviceType2.PSH115 -> {
                    (0 until type.channels).map {
                        val name = DeviceType2.PSH115.channelName(it)
                        val cmd = "channel$it"
                        Channel(
                            id = it,
                            name = name,
                            nameFixed = true,
                            cmd = cmd,
                            clickAction = SwitchMode.ON_THEN_OFF,
                            clickActionFixed = true,
                            customCode = "0",
                        )
                    }.toTypedArray()
                }
                // Returns an empty array, the same result as a group with no branch.
                DeviceType2.PSH200 -> {
                    arrayOf()
                }
                else -> {
                    emptyArray()
                }
            }
        }

    }

    // Writes every constructor property in declaration order. The Parcel constructor reads them
    // back by position, so any reordering or insertion here must be mirrored there, or later
    // fields will be read from the wrong slots. isSelected is not written.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(id)
        dest.writeInt(group)
        dest.writeInt(type)
        dest.writeString(name)
        ParcelEnumUtil.writeBoolean(dest, nameFixed)
        dest.writeInt(nameColor)
        ParcelEnumUtil.writeBoolean(dest, nameColorFixed)
        dest.writeString(icon)
        ParcelEnumUtil.writeBoolean(dest, iconFixed)
        dest.writeInt(iconTint)
        ParcelEnumUtil.writeBoolean(dest, iconTintFixed)
        dest.writeInt(backgroundColor)
        ParcelEnumUtil.writeBoolean(dest, backgroundColorFixed)
        dest.writeString(cmd)
        ParcelEnumUtil.writeBoolean(dest, learnEnabled)
        dest.writeString(frequency)
        dest.writeString(data)
        ParcelEnumUtil.writeBoolean(dest, activeOutput)
        ParcelEnumUtil.writeBoolean(dest, activableOutput)
        dest.writeInt(traditionalInputMode)
        ParcelEnumUtil.writeBoolean(dest, changeableTraditionalInputMode)
        dest.writeInt(powerOnOffState)
        ParcelEnumUtil.writeBoolean(dest, changeablePowerOnOffState)
        // The reader takes this slot as a string and passes it to SwitchMode.valueOf, so what
        // writeEnum writes must be a constant's name. Any other name makes valueOf throw
        // IllegalArgumentException.
        ParcelEnumUtil.writeEnum(dest, clickAction)
        ParcelEnumUtil.writeBoolean(dest, clickActionFixed)
        dest.writeFloat(timeout)
        ParcelEnumUtil.writeBoolean(dest, timeoutFixed)
        ParcelEnumUtil.writeBoolean(dest, powerProtectionEnabled)
        ParcelEnumUtil.writeBoolean(dest, powerProtectionActive)
        dest.writeInt(powerProtectionTimeout)
        ParcelEnumUtil.writeBoolean(dest, batteryChargingProtectionActive)
        dest.writeString(customCode)
        ParcelEnumUtil.writeBoolean(dest, twoStepAction)
        dest.writeLong(unlockedAt)
        dest.writeInt(order)
        ParcelEnumUtil.writeBoolean(dest, orderFixed)
        ParcelEnumUtil.writeBoolean(dest, deletable)
    }

    // Reports no special contents, so no CONTENTS_FILE_DESCRIPTOR flag is set.
    override fun describeContents(): Int {
        return 0
    }

    // Compares every constructor property but leaves out isSelected, so two channels that differ
    // only in selection are equal.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        if (other !is Channel) {
            return false
        }

        if (id != other.id) return false
        if (group != other.group) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (nameFixed != other.nameFixed) return false
        if (nameColor != other.nameColor) return false
        if (nameColorFixed != other.nameColorFixed) return false
        if (icon != other.icon) return false
        if (iconFixed != other.iconFixed) return false
        if (iconTint != other.iconTint) return false
        if (iconTintFixed != other.iconTintFixed) return false
        if (backgroundColor != other.backgroundColor) return false
        if (backgroundColorFixed != other.backgroundColorFixed) return false
        if (cmd != other.cmd) return false
        if (learnEnabled != other.learnEnabled) return false
        if (frequency != other.frequency) return false
        if (data != other.data) return false
        if (activeOutput != other.activeOutput) return false
        if (activableOutput != other.activableOutput) return false
        if (traditionalInputMode != other.traditionalInputMode) return false
        if (changeableTraditionalInputMode != other.changeableTraditionalInputMode) return false
        if (powerOnOffState != other.powerOnOffState) return false
        if (changeablePowerOnOffState != other.changeablePowerOnOffState) return false
        if (clickAction != other.clickAction) return false
        if (clickActionFixed != other.clickActionFixed) return false
        // compareTo is used instead of == so that NaN equals NaN and 0.0f differs from -0.0f. This
        // matches the Float.hashCode used in hashCode.
        if (timeout.compareTo(other.timeout) != 0) return false
        if (timeoutFixed != other.timeoutFixed) return false
        if (powerProtectionEnabled != other.powerProtectionEnabled) return false
        if (powerProtectionActive != other.powerProtectionActive) return false
        if (powerProtectionTimeout != other.powerProtectionTimeout) return false
        if (batteryChargingProtectionActive != other.batteryChargingProtectionActive) return false
        if (customCode != other.customCode) return false
        if (twoStepAction != other.twoStepAction) return false
        if (unlockedAt != other.unlockedAt) return false
        if (order != other.order) return false
        if (orderFixed != other.orderFixed) return false
        return deletable == other.deletable
    }

    // Combines the same properties as equals with the usual multiply-by-31 scheme, counting
    // booleans as 1 or 0; Int overflow simply wraps around. It must stay in step with equals so
    // that equal channels hash alike in sets and maps.
    override fun hashCode(): Int {
        var result = id
        result = 31 * result + group
        result = 31 * result + type
        result = 31 * result + name.hashCode()
        result = 31 * result + (if (nameFixed) 1 else 0)
        result = 31 * result + nameColor
        result = 31 * result + (if (nameColorFixed) 1 else 0)
        result = 31 * result + icon.hashCode()
        result = 31 * result + (if (iconFixed) 1 else 0)
        result = 31 * result + iconTint
        result = 31 * result + (if (iconTintFixed) 1 else 0)
        result = 31 * result + backgroundColor
        result = 31 * result + (if (backgroundColorFixed) 1 else 0)
        result = 31 * result + cmd.hashCode()
        result = 31 * result + (if (learnEnabled) 1 else 0)
        result = 31 * result + frequency.hashCode()
        result = 31 * result + data.hashCode()
        result = 31 * result + (if (activeOutput) 1 else 0)
        result = 31 * result + (if (activableOutput) 1 else 0)
        result = 31 * result + traditionalInputMode
        result = 31 * result + (if (changeableTraditionalInputMode) 1 else 0)
        result = 31 * result + powerOnOffState
        result = 31 * result + (if (changeablePowerOnOffState) 1 else 0)
        result = 31 * result + clickAction.hashCode()
        result = 31 * result + (if (clickActionFixed) 1 else 0)
        result = 31 * result + timeout.hashCode()
        result = 31 * result + (if (timeoutFixed) 1 else 0)
        result = 31 * result + (if (powerProtectionEnabled) 1 else 0)
        result = 31 * result + (if (powerProtectionActive) 1 else 0)
        result = 31 * result + powerProtectionTimeout
        result = 31 * result + (if (batteryChargingProtectionActive) 1 else 0)
        result = 31 * result + customCode.hashCode()
        result = 31 * result + (if (twoStepAction) 1 else 0)
        result = 31 * result + unlockedAt.hashCode()
        result = 31 * result + order
        result = 31 * result + (if (orderFixed) 1 else 0)
        result = 31 * result + (if (deletable) 1 else 0)

        return result
    }

    // Copies the channel through a JSON round trip
    public override fun clone(): Channel {
        // toJson leaves out isSelected, so the copy always starts unselected.
        val chJson = this.toJson()

        // Gson maps each key back through @SerializedName. Since every constructor parameter has a
        // default, Kotlin generates a no-argument constructor. Any property missing from toJson
        // would therefore come back with its default instead of the original value.
        val channel = Gson().fromJson(chJson.toString(), Channel::class.java)
        return channel
    }

    // Lists the constructor properties in declaration order and omits isSelected.
    override fun toString(): String {
        return "Channel(id=$id, group=$group, type=$type, name=$name, nameFixed=$nameFixed, nameColor=$nameColor, nameColorFixed=$nameColorFixed, icon=$icon, iconFixed=$iconFixed, iconTint=$iconTint, iconTintFixed=$iconTintFixed, backgroundColor=$backgroundColor, backgroundColorFixed=$backgroundColorFixed, cmd=$cmd, learnEnabled=$learnEnabled, frequency=$frequency, data=$data, activeOutput=$activeOutput, activableOutput=$activableOutput, traditionalInputMode=$traditionalInputMode, changeableTraditionalInputMode=$changeableTraditionalInputMode, powerOnOffState=$powerOnOffState, changeablePowerOnOffState=$changeablePowerOnOffState, clickAction=$clickAction, clickActionFixed=$clickActionFixed, timeout=$timeout, timeoutFixed=$timeoutFixed, powerProtectionEnabled=$powerProtectionEnabled, powerProtectionActive=$powerProtectionActive, powerProtectionTimeout=$powerProtectionTimeout, batteryChargingProtectionActive=$batteryChargingProtectionActive, customCode=$customCode, twoStepAction=$twoStepAction, unlockedAt=$unlockedAt, order=$order, orderFixed=$orderFixed, deletable=$deletable)"
    }

    // The arguments are positional, in the primary-constructor order that writeToParcel also
    // follows. Null strings become "", and a null click action string falls back to TOGGLE_ON_OFF.
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()?:"",
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readInt(),
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readString()?:"",
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readInt(),
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readInt(),
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readString()?:"",
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readString()?:"",
        parcel.readString()?:"",
        ParcelEnumUtil.readBoolean(parcel),
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readInt(),
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readInt(),
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readString()?.let { SwitchMode.valueOf(it) } ?: SwitchMode.TOGGLE_ON_OFF,
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readFloat(),
        ParcelEnumUtil.readBoolean(parcel),
        ParcelEnumUtil.readBoolean(parcel),
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readInt(),
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readString()?:"",
        ParcelEnumUtil.readBoolean(parcel),
        parcel.readLong(),
        parcel.readInt(),
        ParcelEnumUtil.readBoolean(parcel),
        ParcelEnumUtil.readBoolean(parcel),
    )
}

/*
 * Holds a timer record parsed by Gson, with repeat, save and notification mapped through
 * BooleanIntAdapter, and passes it between Android components as a Parcelable. The unix field is
 * split into a weekday and a time of day. Lazy properties build display values and the seconds
 * until the next trigger from that split, and compareTo orders timers by type and by that
 * countdown or by remained.
 */
package com.brideto.ui.timer

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.ui.ParcelEnumUtil
import app.ui.getStringRes
import app.ui.twoDigitString
import com.google.gson.annotations.Expose
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.brideto.R
import ir.midenor.needtool.BooleanIntAdapter
import java.util.Calendar
import java.util.Date

@Keep
open class Timer(
    @SerializedName("id") @Expose var id: Int? = null,
    @SerializedName("type") @Expose var type: app.timer.list.TimerType? = null,
    @SerializedName("state") @Expose var state: Int? = null,
    @SerializedName("unix") @Expose var unix: Long? = null,
    @SerializedName("channel") @Expose var channel: Int? = null,
    @SerializedName("func") @Expose var func: Int? = null,
    @SerializedName("repeat") @Expose @JsonAdapter(BooleanIntAdapter::class) var repeat: Boolean? = null,
    @SerializedName("save") @Expose @JsonAdapter(BooleanIntAdapter::class) var save: Boolean? = null,
    @SerializedName("notification") @Expose @JsonAdapter(BooleanIntAdapter::class) var notification: Boolean? = null,
    @SerializedName("remained") @Expose var remained: Long? = null
) : Comparable<Timer>, Parcelable {

    /**
     * These are not written to the parcel or shown by toString, so a parcelled copy loses them.
     */
    var peerTimerId: Int? = null
    var peerTimerChannel: Int? = null

    /**
     * Splits unix into whole days and leftover seconds. For example, unix 90061 gives weekDay 2,
     * hour 1, min 1 and sec 1. A quotient of 8 becomes 0, which isToday and weekDayName treat as
     * no fixed day. All four values are lazy, so later changes to unix are not seen.
     */
    val weekDay by lazy { ((unix ?: 0L) / 86400).toInt().let { if (it == 8) 0 else it + 1 } }
    val hour by lazy { ((unix ?: 0L) % 86400).toInt() / 3600 }
    val min by lazy { ((unix ?: 0L) % 3600).toInt() / 60 }
    val sec by lazy { ((unix ?: 0L) % 60).toInt() }

    val time by lazy {
        Date().apply {
            hours = hour
            minutes = min
            seconds = sec
        }
    }

    val timeStr by lazy { "${hour.twoDigitString()}:${min.twoDigitString()}:${sec.twoDigitString()}" }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and % 7 turns Saturday into
     * 0. So weekDay 1 matches Saturday and weekDay 2 matches Sunday.
     */
    val isToday by lazy { weekDay == 0 || weekDay - 1 == Timer.currentWeekDay() % 7 }

    /**
     * Seconds from now to the next hour:min:sec on weekDay. The value is computed on first access
     * and not refreshed as time passes.
     */
    val timeToTrigger by lazy {
        val thisTime = Calendar.getInstance().apply {
            this[Calendar.HOUR_OF_DAY] = hour
            this[Calendar.MINUTE] = min
            this[Calendar.SECOND] = sec
        }
        if (isToday) {
            // If the time has already passed today, a timer with weekDay 0 moves to tomorrow and
            // one with a fixed day moves a week ahead.
            if (thisTime.timeInMillis - Calendar.getInstance().timeInMillis < 0) {
                if (weekDay == 0) {
                    thisTime.add(Calendar.DAY_OF_MONTH, 1)
                } else {
                    thisTime.add(Calendar.DAY_OF_MONTH, 7)
                }
            }
        } else {
            // Steps forward one day at a time until the calendar weekday, mapped as in isToday,
            // equals weekDay - 1.
            while (thisTime[Calendar.DAY_OF_WEEK] % 7 != weekDay - 1) {
                thisTime.add(Calendar.DAY_OF_MONTH, 1)
            }
        }
        (thisTime.timeInMillis - Calendar.getInstance().timeInMillis) / 1000
    }

    /**
     * Reads fields in the order writeToParcel writes them. Nulls were written as 0 or 0L, so they
     * come back as 0, not null. A null type string falls back to CORNO, while an unknown name
     * makes valueOf throw.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        type = parcel.readString()?.let { app.timer.list.TimerType.valueOf(it) } ?: app.timer.list.TimerType.CORNO
        state = parcel.readInt()
        unix = parcel.readLong()
        channel = parcel.readInt()
        func = parcel.readInt()
        repeat = ParcelEnumUtil.readBoolean(parcel)
        save = ParcelEnumUtil.readBoolean(parcel)
        notification = ParcelEnumUtil.readBoolean(parcel)
        remained = parcel.readLong()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Adds the every prefix only for repeating timers with a fixed day, then looks up the day name
     * at index weekDay of the days array.
     */
    fun weekDayName(context: Context?): String = (if (repeat == true && weekDay != 0) "${context?.getStringRes(R.string.every)} " else "") + (context?.resources?.getStringArray(R.array.days)?.get(weekDay) ?: "")

    override fun toString(): String {
        return "Timer(id=$id, type=$type, state=$state, unix=$unix, channel=$channel, func=$func, repeat=$repeat, save=$save, notification=$notification, remained=$remained)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id ?: 0)
        ParcelEnumUtil.writeEnum(parcel, type)
        parcel.writeInt(state ?: 0)
        parcel.writeLong(unix ?: 0L)
        parcel.writeInt(channel ?: 0)
        parcel.writeInt(func ?: 0)
        ParcelEnumUtil.writeBoolean(parcel, repeat)
        ParcelEnumUtil.writeBoolean(parcel, save)
        ParcelEnumUtil.writeBoolean(parcel, notification)
        parcel.writeLong(remained ?: 0L)
    }

    /**
     * ALARM timers compare by timeToTrigger and CORNO timers by remained, and these values are
     * compared directly even across the two types. CYCLIC and SECURITY sort before every other
     * type and equal each other. Any other pairing returns 0.
     */
    override fun compareTo(other: Timer): Int =
        if (type == app.timer.list.TimerType.ALARM && other.type == app.timer.list.TimerType.ALARM) this.timeToTrigger.compareTo(other.timeToTrigger)
        else if (type == app.timer.list.TimerType.CORNO && other.type == app.timer.list.TimerType.CORNO) (this.remained ?: 0L).compareTo(other.remained ?: 0L)
        else if (type == app.timer.list.TimerType.ALARM && other.type == app.timer.list.TimerType.CORNO) this.timeToTrigger.compareTo(other.remained ?: 0L)
        else if (type == app.timer.list.TimerType.CORNO && other.type == app.timer.list.TimerType.ALARM) (this.remained ?: 0L).compareTo(other.timeToTrigger)
        else if (type == app.timer.list.TimerType.CYCLIC || type == app.timer.list.TimerType.SECURITY) (if (other.type == app.timer.list.TimerType.CYCLIC || other.type == app.timer.list.TimerType.SECURITY) 0 else Int.MIN_VALUE)
        else if (other.type == app.timer.list.TimerType.CYCLIC || other.type == app.timer.list.TimerType.SECURITY) Int.MAX_VALUE
        else 0


    companion object CREATOR : Parcelable.Creator<Timer> {
        /**
         * Read from the calendar on each access, so it follows the current weekday.
         */
        private val nowWeekDay: Int get() = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        override fun createFromParcel(parcel: Parcel): Timer {
            return Timer(parcel)
        }

        fun currentWeekDay() = nowWeekDay

        override fun newArray(size: Int): Array<Timer?> {
            return arrayOfNulls(size)
        }
    }
}

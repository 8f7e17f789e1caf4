/*
 * Builds a fixed list of demo Device records, one for each device type, and writes them into the
 * local database. getDemoDevices is the entry point to the list that buildDemoDevices creates.
 * seedDemoData clears the device table and takes that list. It can then drop entries whose type
 * matches a stored row, and it inserts the rest. All of seedDemoData's database work runs in order
 * inside a single block passed to runOnMainThread. Each record's second string ends in a
 * zero-padded number taken from a counter that starts again on every build.
 */
package demodata

import android.content.Context
import android.graphics.Color
import app.ui.DigitUtils
import app.ui.getStringRes
import app.ui.runOnMainThread
import com.brideto.R
import com.brideto.data.local.db.DB
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.models.Channel
import com.brideto.data.local.models.DeviceType.B_PATROM
import com.brideto.data.local.models.DeviceType.CONTROL_CENTER
import com.brideto.data.local.models.DeviceType.COOLER_CTRL_B
import com.brideto.data.local.models.DeviceType.REMOTE
import com.brideto.data.local.models.DeviceType.SOCKET_B_CH_2
import com.brideto.data.local.models.DeviceType.SOCKET_B_CH_4
import com.brideto.data.local.models.DeviceType.SOCKET_CH_2
import com.brideto.data.local.models.DeviceType.SOCKET_CH_4
import com.brideto.data.local.models.DeviceType.LANBEZO_SENSOR
import com.brideto.data.local.models.DeviceType.TERMINAL_CH_1
import com.brideto.data.local.models.DeviceType.TERMINAL_CH_2
import com.brideto.data.local.models.DeviceType.TERMINAL_C_CH_4
import com.brideto.data.local.models.DeviceType.TERMINAL_P_CH_1
import com.brideto.data.local.models.DeviceType.WALLSWITCH
import java.util.Locale

/**
 * Returns a new list on each call, so a caller may change it (seedDemoData removes entries from
 * it) without affecting later calls, and suffix numbering starts again at 1 each time.
 */
fun getDemoDevices(context: Context): MutableList<Device> {
    return buildDemoDevices(context)
}

/**
 * Extension on DB that replaces the stored devices with the demo set. With replaceExisting left at
 * its default of false, all 14 demo devices are inserted.
 */
fun DB.seedDemoData(
    context: Context?,
    replaceExisting: Boolean = false
) {
    // A null context makes the whole call do nothing, with no delete and no insert, because the
    // demo names and channels are built from a Context.
    val ctx = context ?: return
    // The delete, build, filter and insert run one after another inside this one block. When the
    // block runs relative to the caller depends on runOnMainThread.
    runOnMainThread {
        // The table is cleared before anything is read back, so the getAll call below sees the
        // table as it is after this deletion.
        deviceDao.deleteAll()
        // The list is built inside the block, so the suffix counter starts at 1 for this seeding.
        val demoList = getDemoDevices(ctx)
        // Filtering only happens when replaceExisting is true. If getAll returns null, the safe
        // call skips the loop. removeAll drops every demo entry that shares a stored row's type,
        // which here is at most one, since each type appears once in the list.
        if (replaceExisting) {
            // Skip demo devices whose type is already stored
            deviceDao.getAll()?.forEach { existing ->
                demoList.removeAll { deviceModel ->
                    deviceModel.type == existing.type
                }
            }
        }
        // Inserts whatever is left after filtering. Without filtering, these are the 14 devices in
        // list order.
        deviceDao.insertAll(demoList)
    }
}

/**
 * Each Device gets 18 positional arguments. Across entries, only the name resource, the labelled
 * second string, the type, the ninth numeric argument and the channel list differ, and every other
 * argument is the same literal.
 */
private fun buildDemoDevices(context: Context): MutableList<Device> {
    // Local to each build and captured by nextSuffix, so separate calls never share numbering.
    var counter = 1
    // Uses post-increment: the first call formats 1 as "00000001" and leaves counter at 2.
    // Locale.US keeps the formatted digits ASCII whatever the default locale is, before the result
    // goes through DigitUtils.localize. Kotlin evaluates arguments in order, so suffixes follow
    // list order: B_PATROM gets 1 and LANBEZO_SENSOR gets 14.
    fun nextSuffix(): String = DigitUtils.localize(String.format(Locale.US, "%08d", counter++))
        // The list has 14 entries, one for each imported DeviceType. Each second argument is a
        // non-breaking space, the fixed label, the type's typeName in parentheses and the suffix;
        // for the first entry that is "(" + B_PATROM.typeName + ")" followed by the localized
        // "00000001". The entry marked TEMP_SENSOR uses LANBEZO_SENSOR as its type.
        return mutableListOf( // B_PATROM
        Device(
            getStringRes(context, R.string.smart_patrom_demo),
            "\u00A0ACME(" + B_PATROM.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            B_PATROM,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(B_PATROM, context, 4.0),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // COOLER-CTRL
        Device(
            getStringRes(context, R.string.smart_cooler_controller_demo),
            "\u00A0ACME(" + COOLER_CTRL_B.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            COOLER_CTRL_B,
            null,
            0,
            4.2,
            Channel.createDefaultChannels(COOLER_CTRL_B, context, 4.2),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // TERMINAL_CH_1
        Device(
            getStringRes(context, R.string.smart_terminal_ch1_demo),
            "\u00A0ACME(" + TERMINAL_CH_1.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            TERMINAL_CH_1,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(TERMINAL_CH_1, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // TERMINAL_CH_2
        Device(
            getStringRes(context, R.string.smart_terminal_ch2_demo),
            "\u00A0ACME(" + TERMINAL_CH_2.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            TERMINAL_CH_2,
            null,
            0,
            5.0,
            Channel.createDefaultChannels(TERMINAL_CH_2, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // TERMINAL_C_CH_4
        Device(
            getStringRes(context, R.string.smart_terminal_ch4_demo),
            "\u00A0ACME(" + TERMINAL_C_CH_4.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            TERMINAL_C_CH_4,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(TERMINAL_C_CH_4, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // TERMINAL_P_CH_1
        Device(
            getStringRes(context, R.string.smart_terminal_p_ch1_demo),
            "\u00A0ACME(" + TERMINAL_P_CH_1.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            TERMINAL_P_CH_1,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(TERMINAL_P_CH_1, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // REMOTE
        Device(
            getStringRes(context, R.string.smart_remote_demo),
            "\u00A0ACME(" + REMOTE.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            REMOTE,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(REMOTE, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // SOCKET_CH_2
        Device(
            getStringRes(context, R.string.smart_socket_ch2_demo),
            "\u00A0ACME(" + SOCKET_CH_2.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            SOCKET_CH_2,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(SOCKET_CH_2, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // SOCKET_CH_4
        Device(
            getStringRes(context, R.string.smart_socket_ch4_demo),
            "\u00A0ACME(" + SOCKET_CH_4.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            SOCKET_CH_4,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(SOCKET_CH_4, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // SOCKET_B_CH_2
        Device(
            getStringRes(context, R.string.smart_socket_b_ch2_demo),
            "\u00A0ACME(" + SOCKET_B_CH_2.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            SOCKET_B_CH_2,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(SOCKET_B_CH_2, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // SOCKET_B_CH_4
        Device(
            getStringRes(context, R.string.smart_socket_b_ch4_demo),
            "\u00A0ACME(" + SOCKET_B_CH_4.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            SOCKET_B_CH_4,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(SOCKET_B_CH_4, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // WALLSWITCH
        Device(
            getStringRes(context, R.string.wallswitch_smarter_demo),
            "\u00A0ACME(" + WALLSWITCH.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            WALLSWITCH,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(WALLSWITCH, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // CONTROL_CENTER
        Device(
            getStringRes(context, R.string.control_center_demo),
            "\u00A0ACME(" + CONTROL_CENTER.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            CONTROL_CENTER,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(CONTROL_CENTER, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        ),  // TEMP_SENSOR
        Device(
            getStringRes(context, R.string.smart_temp_sensor_demo),
            "\u00A0ACME(" + LANBEZO_SENSOR.typeName + ")" + nextSuffix(),
            "00:00:00:00:00:00",
            null,
            "123456789",
            LANBEZO_SENSOR,
            null,
            0,
            4.0,
            Channel.createDefaultChannels(LANBEZO_SENSOR, context, 4.1),
            0,
            true,
            arrayOf(0, 0, 0, 0, 0, 0, 0, 0),
            arrayOf(),
            "",
            "",
            null,
            Color.parseColor("#3E3C33")
        )
    )
}

/*
 * Catalogs the supported device kinds as enum constants, each carrying a type string, a color,
 * Persian and English display labels, sample-use labels and a channel-labeling rule. Every
 * constant implements name and sampleName the same way, by handing itself to the companion's
 * picker functions. Those pickers read the language of the given context's resource locale and
 * return the Persian field for "fa", otherwise the English one. The label fields are protected, so
 * callers only ever get a label through this locale choice. No state is shared or mutated, so
 * calls can happen in any order.
 */
package com.brideto.data.local.models

import android.content.Context
import android.graphics.Color
import app.ui.getLocale

/**
 * Each constant overrides every abstract member below, so adding a device kind means supplying all
 * seven values and functions, or the enum will not compile.
 */
enum class DeviceType2 {
    VARIOUS {
        // In every constant typeName holds exactly the same text as the constant's own name.
        override val typeName: String = "VARIOUS"
        // parseColor runs once, when the enum class is initialized, and throws
        // IllegalArgumentException for a malformed string; such a failure would break every use of
        // DeviceType2, not only this constant. Several constants reuse the same hex value.
        override val color: Int = Color.parseColor("#282F3C")
        override val nameFa: String = "دستگاه هوشمند نوا"
        override val nameEn: String = "Smart Nova device"

        // Empty sample labels make sampleName return "" whatever the locale.
        override val sampleNameFa = ""
        override val sampleNameEn = ""

        // Ignores the index and returns "" for any value, including negative or large ones.
        override fun channelName(index: Int): String {
            return ""
        }

        override fun name(context: Context?): String =
            pickName(context, this)

        override fun sampleName(context: Context?): String =
            pickSampleName(context, this)
    },
    PSH203 {
        override val typeName: String = "PSH203"
        override val color: Int = Color.parseColor("#4B3939")
        override val nameFa: String = "سنسور دما-رطوبت هوشمند"
        override val nameEn: String = "Smart temp-hum sensor"

        override val sampleNameFa = ""
        override val sampleNameEn = ""

        override fun channelName(index: Int): String {
            return ""
        }

        override fun name(context: Context?): String =
            pickName(context, this)

        override fun sampleName(context: Context?): String =
            pickSampleName(context, this)
    },
    PSH200 {
        override val typeName: String = "PSH200"
        override val color: Int = Color.parseColor("#4B3939")
        override val nameFa: String = "کنترل مرکزی هوشمند"
        override val nameEn: String = "Smart control center"

        override val sampleNameFa = ""
        override val sampleNameEn = ""


        override fun channelName(index: Int): String {
            return ""
        }

        override fun name(context: Context?): String =
            pickName(context, this)

        override fun sampleName(context: Context?): String =
            pickSampleName(context, this)
    },
    PSH212 {
        override val typeName: String = "PSH212"
        override val color: Int = Color.parseColor("#4B3939")
        override val nameFa: String = "سرپیچ هوشمند"
        override val nameEn: String = "Smart patrom"

        override val sampleNameFa = "لامپ اتاق خواب"
        override val sampleNameEn = "Room lamp"



        override fun channelName(index: Int): String {
            return ""
        }

        override fun name(context: Context?): String =
            pickName(context, this)

        override fun sampleName(context: Context?): String =
            pickSampleName(context, this)
    },
    PSH213 {
        override val typeName: String = "PSH213"
        override val color: Int = Color.parseColor("#2C3C28")
        override val nameFa: String = "هوشمندساز"
        override val nameEn: String = "Smarter"

        override val sampleNameFa = "پرژکتور، چای\u200cساز، پمپ .."
        override val sampleNameEn = "Coffee maker, pump, etc"



        override fun channelName(index: Int): String {
            return ""
        }

        override fun name(context: Context?): String =
            pickName(context, this)

        override fun sampleName(context: Context?): String =
            pickSampleName(context, this)
    },
    PSH214 {
        override val typeName: String = "PSH214"
        override val color: Int = Color.parseColor("#2C3C28")
        override val nameFa: String = "پریز هوشمند"
        override val nameEn: String = "Smart socket"

        override val sampleNameFa = "پرژکتور، چای\u200cساز، پمپ .."
        override val sampleNameEn = "Coffee maker, pump, etc"


        override fun channelName(index: Int): String {
            return ""
        }

        override fun name(context: Context?): String =
            pickName(context, this)

        override fun sampleName(context: Context?): String =
            pickSampleName(context, this)

    },
    PSH215 {
        override val typeName: String = "PSH215"
        override val color: Int = Color.parseColor("#282F3C")
        override val nameFa: String = "کولر کنترلر هوشمند"
        override val nameEn: String = "Smart cooler controller"

        override val sampleNameFa = "کولر خونه"
        override val sampleNameEn = "Home cooler"



        override fun channelName(index: Int): String {
            return ""
        }

        override fun name(context: Context?): String =
            pickName(context, this)

        override fun sampleName(context: Context?): String =
            pickSampleName(context, this)
    },
    PSH115 {
        override val typeName: String = "PSH115"
        override val color: Int = Color.parseColor("#2C3C28")
        override val nameFa: String = "ریموت هوشمند"
        override val nameEn: String = "Smart remote"

        override val sampleNameFa = "درب و .."
        override val sampleNameEn = "Door & etc"

        // The only constant with per-channel labels. Indexes 0 to 3 map to letters, and any other
        // index, such as 4 or -1, falls through to "Z".
        override fun channelName(index: Int): String {
            return when (index) {
                0 -> "A" // اولین کانال
                1 -> "B" // دومین کانال
                2 -> "C" // سومین کانال
                3 -> "D" // چهارمین کانال
                else -> "Z"
            }
        }

        override fun name(context: Context?): String =
            pickName(context, this)

        override fun sampleName(context: Context?): String =
            pickSampleName(context, this)
    },
    PSH216 {
        override val typeName: String = "PSH216"
        override val color: Int = Color.parseColor("#2C3C28")
        override val nameFa: String = "هوشمندساز ?"
        override val nameEn: String = "? smarter"

        override val sampleNameFa = ""
        override val sampleNameEn = ""


        override fun channelName(index: Int): String {
            return ""
        }

        override fun name(context: Context?): String =
            pickName(context, this)

        override fun sampleName(context: Context?): String =
            pickSampleName(context, this)
    };

    /**
     * Public alongside color, unlike the localized labels, which are reachable only through name
     * and sampleName.
     */
    abstract val typeName: String
    abstract val color: Int
    /**
     * Protected but still readable by the companion object, because it is declared inside this
     * enum class.
     */
    protected abstract val nameFa: String
    protected abstract val nameEn: String

    protected abstract val sampleNameFa: String
    protected abstract val sampleNameEn: String

    /**
     * Constants without per-channel labels answer "" for every index.
     */
    abstract fun channelName(index: Int): String
    /**
     * An overload taking a Context. It sits beside the enum's built-in name property, which still
     * returns the constant identifier.
     */
    abstract fun name(context: Context?): String

    abstract fun sampleName(context: Context?): String


    companion object {
        // Persian text when the resources' locale is "fa", English otherwise
        private fun pickName(context: Context?, type: DeviceType2): String {
            // A null context or a null resources or locale makes lang null, which fails the "fa"
            // test and selects English.
            val lang =
                context?.resources?.getLocale()?.language
            // Only an exact language code of "fa" picks Persian. Any other code, for example "en"
            // or "de", gets English, because there is no third option.
            return if (lang == "fa")type.nameFa else type.nameEn
        }

        /**
         * Uses the same locale rule as pickName but applies it to the sample labels. For four
         * constants both sample fields are empty, so the result is "" in either branch.
         */
        private fun pickSampleName(context: Context?, type: DeviceType2): String {
            val lang =
                context?.resources?.getLocale()?.language
            return if (lang == "fa")
                type.sampleNameFa else type.sampleNameEn
        }
    }

}

/**
 * The older name of the device groups, kept by its callers.
 */
typealias DeviceGroup = DeviceType2

package app.ui

import android.text.Editable

fun toByteArray(str: String): ByteArray {
    return str.toByteArray(Charsets.UTF_8).transformBytes()
}

/** Capitalizes the first letter of the string */
fun String.capitalize(): String {
    // Example: "abc" becomes "Abc". Uppercasing one character can yield several, so the result may
    // be longer.
    return if (isNotEmpty()) this[0].toString().uppercase().plus(this.substring(1)) else this
}

/** Converts to `Int` or returns `0` if not a number */
fun String?.toIntOrZero(): Int {
    return this?.toIntOrNull() ?: 0
}

/** Length shorthand, returns `-1` if null */
fun Editable?.lengthOf(): Int {
    // -1 distinguishes null from an empty Editable, which gives 0.
    return this?.length ?: -1
}

/** Extracts host from URL-like string */
fun String.extractHost(): String {
    return this.replace(".*//".toRegex(), "").replace("/.*".toRegex(), "").replace("www.", "")
}

/** Returns default if not null and blank */
fun String?.ifBlank(default: String?): String? {
    return if (this != null && this.isBlank()) default else this
}

/** Returns default if null or blank */
fun String?.orDefault(default: String): String {
    return if (this.isNullOrBlank()) default else this
}

/** Safely slices range and adds ".." */
fun String.ellipsize(range: IntRange): String {
    return try {
        // Example: "abcdef".ellipsize(0..2) gives "abc..". An out-of-range range returns the
        // string unchanged.
        this.slice(range) + ".."
    } catch (_: Throwable) {
        this
    }
}

/** Replaces the first occurrence of [delimiter] with [replace] */
fun String.replaceFirstOccurrence(delimiter: String, replace: String): String {
    val start = indexOf(delimiter)
    if (start < 0) return this
    return replaceRange(start, delimiter.length + start, replace).toString()
}

/**
 * No caller reaches toByteArray, and the transform it names stands nowhere in the sources, so the
 * bytes pass unchanged.
 */
private fun ByteArray.transformBytes(): ByteArray = this

fun <T> T?.valueOrDefault(default: T): T = this ?: default

fun CharSequence?.lengthOrZero(): Int = this?.length ?: 0

object StringUtils {
    fun toIntOrZero(text: String?): Int = text.toIntOrZero()

    fun orDefault(text: String?, default: String): String = text.orDefault(default)

    fun valueOrDefault(text: String?, default: String?): String? = text ?: default

    fun ellipsize(text: String, range: IntRange): String = text.ellipsize(range)
}

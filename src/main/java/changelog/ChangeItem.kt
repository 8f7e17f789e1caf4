/*
 * One changelog row: optional change type, text and drawable resource id.
 */
package changelog

open class ChangeItem(
    val type: ChangeType? = null,
    val text: String? = null,
    val icon: Int? = null
)

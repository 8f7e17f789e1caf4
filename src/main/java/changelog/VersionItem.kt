/*
 * Release header item; its base type, text and icon are always null.
 */
package changelog

class VersionItem(
    val version: String,
    val date: String?,
    val summary: String?
): ChangeItem(null, null, null)

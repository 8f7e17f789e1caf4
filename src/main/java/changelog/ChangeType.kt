/*
 * Kinds of changelog entry; their lower-cased names are the child tags the parser accepts.
 */
package changelog

enum class ChangeType {
    NEW,
    CHANGE,
    INFO,
    FIX,
    CUSTOM,
    TEXT;

    companion object {
        fun getLowerCaseNames(): Array<String> = values()
            .map { it.name.lowercase() }
            .toTypedArray()
        fun fromName(name: String): ChangeType = valueOf(name.uppercase())
    }
}

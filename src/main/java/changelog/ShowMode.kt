/*
 * Declares four display modes: debug, if needed, always, never.
 */
package changelog

enum class ShowMode {

    DEBUG,

    IF_NEEDED,

    ALWAYS,

    NEVER

}

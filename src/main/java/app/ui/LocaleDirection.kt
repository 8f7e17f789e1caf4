/*
 * Enumerates four direction constants: LD_LTR, LD_RTL, LD_INHERIT and LD_LOCALE.
 */
package app.ui

enum class LocaleDirection {
    LD_LTR, LD_RTL, LD_INHERIT, LD_LOCALE
}

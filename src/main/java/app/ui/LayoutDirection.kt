/*
 * Layout directions that the snackbar builders map onto ViewCompat constants.
 */
package app.ui

enum class LayoutDirection { LTR, RTL, INHERIT, LOCALE }

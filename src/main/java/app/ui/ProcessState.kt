/*
 * Enumerates two process states, backgrounded and foregrounded.
 */
package app.ui

enum class ProcessState {
    BACKGROUNDED, FOREGROUNDED
}

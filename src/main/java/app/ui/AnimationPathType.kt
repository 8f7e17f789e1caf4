/*
 * Enumerates three constants, CALLI, AUTO and PATH, with no behaviour attached.
 */
package app.ui

enum class AnimationPathType {
    CALLI, AUTO, PATH
}

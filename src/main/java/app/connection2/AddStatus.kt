/*
 * Status values for an add operation: in progress, done, or unknown error.
 */
package app.connection2

enum class AddStatus {
    ADDING,
    ADDED,
    UNKNOWN_ERROR,
}

/*
 * Connection states: connecting, connected, NOT_FOUNDE, or an unknown error.
 */
package app.connection2

enum class ConnectionState {
    CONNECTING,
    CONNECTED,
    NOT_FOUNDE,
    UNKNOWN_ERROR,
}

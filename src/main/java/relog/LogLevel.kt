package relog

/**
 * The level of a stored log line (ir.midenor.relog's Log.type), one for each of Logger's levels.
 */
enum class LogLevel {
    DEBUG,
    INFO,
    ERROR
}

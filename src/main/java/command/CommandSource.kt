package command

/** Who gave a command: the user in the app, the notification's buttons, or the app on its own. */
enum class CommandSource {
    APP,
    NTFY,
    SYSTEM
}

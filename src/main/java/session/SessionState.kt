package session

/** What the running app has done so far in this process. */
class SessionState {
    /** Set once the main screen has finished setting itself up. */
    var started = false

    companion object {
        val instance = SessionState()
    }
}

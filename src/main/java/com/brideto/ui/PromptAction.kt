/*
 * Runs the connection check, with a slider reload of the activity as its callback.
 */
package com.brideto.ui

import app.net.ConnectionChecker

class PromptAction(
    private val checker: ConnectionChecker,
    private val act: MainAct
) : () -> Unit {
    override fun invoke() {
        checker.check(act, ReloadActivityAction(act))
    }
}

/*
 * Action that rebuilds the activity's slider by calling setupSlider.
 */
package com.brideto.ui

class ReloadActivityAction(private val act: MainAct) : () -> Unit {
    override fun invoke() {
        act.setupSlider()
    }
}

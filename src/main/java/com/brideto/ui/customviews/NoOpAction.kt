/*
 * Do-nothing action, the default for the channel option click callback.
 */
package com.brideto.ui.customviews

object NoOpAction : () -> Unit {
    override fun invoke(){

    }
}

/*
 * Name provider that returns an empty string for any channel index.
 */
package com.brideto.ui.customviews

object EmptyNameProvider : (Int) -> String {
    override fun invoke(p1: Int) : String {
        return ""
    }
}

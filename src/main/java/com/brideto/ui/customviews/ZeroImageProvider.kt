/*
 * Image provider returning resource id 0 for every channel index.
 */
package com.brideto.ui.customviews

object ZeroImageProvider : (Int) -> Int {
    override fun invoke(p1: Int) : Int {
        return 0
    }
}

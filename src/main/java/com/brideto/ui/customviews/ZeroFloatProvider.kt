/*
 * Float provider returning zero dp, converted to pixels through DimensionUtils.
 */
package com.brideto.ui.customviews

import app.ui.DimensionUtils

object ZeroFloatProvider : () -> Float {
    override fun invoke() : Float {
        return DimensionUtils.dpToPx(0)
    }
}

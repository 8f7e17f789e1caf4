package app.attr

import com.brideto.R

/**
 * Attribute tables read by position; res/values/attrs.xml declares them.
 */
object AttrIds {
    @JvmField val WallSwitchPowerButton: IntArray = R.styleable.WallSwitchPowerButton
}

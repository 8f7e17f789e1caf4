package app.attr

import com.brideto.R

/**
 * Styleable tables read by the custom views; res/values/attrs.xml declares them.
 */
object Styleables {
    @JvmField val PowerButton: IntArray = R.styleable.PowerButton
}

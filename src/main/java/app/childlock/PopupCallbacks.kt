/*
 * Declares two parameterless callbacks, onShow and onHide, for implementers.
 */
package app.childlock

interface PopupCallbacks {
    fun onShow()

    fun onHide()
}

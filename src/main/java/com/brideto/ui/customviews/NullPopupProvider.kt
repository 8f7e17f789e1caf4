/*
 * Popup provider that returns null for every channel, so no popup is shown.
 */
package com.brideto.ui.customviews

object NullPopupProvider : (Int) -> PowerButtonBase.ChannelInfoPopup? {
    override fun invoke(p1: Int) : PowerButtonBase.ChannelInfoPopup? {
        return null
    }
}

/*
 * Lazily creates one info popup per button on first request, stores it on the button, and returns
 * it for every channel index.
 */
package com.brideto.ui.customviews

import com.brideto.ui.customviews.PowerButtonBase.ChannelInfoPopup

class PowerButtonPopupProvider(private val button: PowerButton) : (Int) -> ChannelInfoPopup? {
    override fun invoke(p1: Int) : ChannelInfoPopup? {
        if(button.getInfoPopup() == null){
            button.setInfoPopup(ChannelInfoPopup(button.context))
        }
        return button.getInfoPopup()
    }
}

/*
 * Lazily creates one info popup per socket button with fixed card, text and stroke colors. The
 * popup is stored on the button and returned for any channel index, so later calls reuse it.
 */
package com.brideto.ui.customviews

import android.graphics.Color
import com.brideto.ui.customviews.PowerButtonBase.ChannelInfoPopup

class SocketPopupProvider(private val button: SocketPowerButton) : (Int) -> ChannelInfoPopup? {
    override fun invoke(p1: Int) : ChannelInfoPopup? {
        if(button.getInfoPopup() == null){
            button.setInfoPopup(
                ChannelInfoPopup(
                    context = button.context,
                    cardBackgroundColor = Color.parseColor("#d9d9d9"),
                    textColor = Color.parseColor("#222222"),
                    strokeColor = Color.parseColor("#555555")
                ))
        }
        return button.getInfoPopup()
    }
}

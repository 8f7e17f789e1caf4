/*
 * Maps a wall switch channel to its own info popup: channel 0 uses the left slot and channel 1 the
 * right. Each popup is created on first request with the button's active color, inactive color and
 * stroke width, and is then reused.
 */
package com.brideto.ui.customviews

import com.brideto.ui.customviews.PowerButtonBase.ChannelInfoPopup

class WallSwitchPopupProvider(private val button: WallSwitchPowerButton) : (Int) -> ChannelInfoPopup? {
    override fun invoke(p1: Int) : ChannelInfoPopup? {
        // Any other index, including the default -1, yields null, so callers using ?. skip showing
        // or dismissing.
        return when(p1){
            0 -> {
                if(button.leftPopup == null){
                    button.leftPopup = (
                        ChannelInfoPopup(
                            context = button.context,
                            cardBackgroundColor = button.activeColor,
                            strokeColor = button.inactiveColor,
                            strokeWidth = button.strokeWidth
                        ))
                }
                button.leftPopup
            }
            1 -> {
                if(button.rightPopup == null){
                    button.rightPopup = (
                        ChannelInfoPopup(
                            context = button.context,
                            cardBackgroundColor = button.activeColor,
                            strokeColor = button.inactiveColor,
                            strokeWidth = button.strokeWidth
                        ))
                }
                button.rightPopup
            }
            else -> null
        }
    }
}

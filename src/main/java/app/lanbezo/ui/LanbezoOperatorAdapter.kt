/*
 * Adapter that inflates an itm_lanbezo_operator row for every view holder, whatever the view type.
 * It gives the constructor's ButtonListener to BaseChannelAdapter through getListener.
 */
package app.lanbezo.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import app.base.BaseChannelAdapter
import app.base.ButtonListener
import com.brideto.R
import com.brideto.ui.device.tehumsensor.operators.LanbezoOperator

class LanbezoOperatorAdapter(private var source: ButtonListener<LanbezoOperator>)
    : BaseChannelAdapter<LanbezoOperator, LanbezoOperatorViewHolder>() {

    override fun getListener(): ButtonListener<LanbezoOperator> = source

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanbezoOperatorViewHolder {
        // attachToRoot is false so the list attaches the row itself; parent only supplies layout
        // params.
        val view =  LayoutInflater.from(parent.context)
                .inflate(R.layout.itm_lanbezo_operator, parent, false)

        return LanbezoOperatorViewHolder(view)
    }
}

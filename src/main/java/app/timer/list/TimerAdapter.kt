/*
 * Shows one channel's timers in a RecyclerView and picks one of three holder layouts from each
 * item's timer type. getItemViewType maps an item to a type code. onCreateViewHolder turns that
 * code into a holder bound to the device type and channel name. onBindViewHolder binds the holder
 * and attaches its click action, which is reported to the TimerActions listener. The listener is a
 * var, so the owning fragment can replace it after it finds its host.
 */
package app.timer.list

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import app.base.BaseChannelAdapter
import app.ui.onClick
import app.ui.showToast
import com.brideto.R
import com.brideto.data.local.models.DeviceType
import com.brideto.ui.timer.Timer

@SuppressLint("SetTextI18n")
class TimerAdapter(
    private val fragment: TimerFragment,
    private val deviceType: DeviceType?,
    private val channelName: String?,
    private val channelId: Int?,
    var listener: TimerActions?,
) : BaseChannelAdapter<Any, TimerBaseViewHolder>() {

    override fun onBindViewHolder(holder: TimerBaseViewHolder, position: Int) {
        val item = items[position]

        holder.bind(item, position)

        if (holder is TimerItemViewHolder) {
            val timer = item as Timer?

            holder.containerView?.onClick {
                try {
                    if (items.isNotEmpty()) {
                        // The item is removed from the shown list before the delete request goes
                        // to the listener, so the row disappears without waiting for a refresh.
                        items.removeAt(holder.adapterPosition)
                        notifyItemRemoved(holder.adapterPosition)
                    }

                    (item as Timer?)?.let { timer ->
                        timer.channel = when (deviceType) {
                            // For B_PATROM, a func above 2 sends the timer to channel 1: func 3
                            // sets channel 1, while func 2 with channelId 4 sets channel 4. A null
                            // func counts as 0.
                            DeviceType.B_PATROM -> if ((timer.func ?: 0) > 2) 1 else (channelId ?: 0)
                            else -> channelId ?: 0
                        }
                    }

                    listener?.deleteTimers(channelId ?: 0, item as Timer?)
                } catch (t: Throwable) {
                }
            }

        } else if (holder is ScheduleViewHolder) {
            val schedule = item as TimerSchedule?

            holder.containerView?.onClick {
                val timersList =
                    if (items.all { (it is Timer?) || (it == null) }) items
                    else null

                val id = timersList?.let {
                    val cyclicTimers = timersList
                        .filter { (it as Timer?)?.type == TimerType.CYCLIC }
                    // Only the first cyclic timer's id is used, and channelId is passed as both
                    // channel arguments.
                    if (cyclicTimers.isNotEmpty()) (cyclicTimers[0] as Timer?)?.id
                    else null
                }

                if (id != null)
                    listener?.deleteTimer(channelId ?: 0, channelId ?: 0, id)
            }
        } else if (holder is AlertViewHolder) {
            val alert = item as TimerAlert?

            holder.containerView?.onClick {
                // Security timers are not deleted here; the click only shows a message.
                it.context?.showToast(R.string.to_clear_this_timer_turn_off_home_security)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TimerBaseViewHolder {
        // Every code other than SECURITY and CYCLIC, such as CORNO, ALARM or
        // BATTERY_CHARGING_PROTECTION, falls to the default layout.
        return when (viewType) {
            TimerType.SECURITY.t -> {
                AlertViewHolder(
                    LayoutInflater.from(fragment.context)
                        .inflate(R.layout.itm_timer_security, viewGroup, false)
                )
            }

            TimerType.CYCLIC.t -> {
                ScheduleViewHolder(
                    LayoutInflater.from(fragment.context)
                        .inflate(R.layout.itm_timer_cyclic, viewGroup, false)
                )
            }

            else -> {
                TimerItemViewHolder(
                    LayoutInflater.from(fragment.context)
                        .inflate(R.layout.itm_timer_def, viewGroup, false)
                )
            }
        }.bindType(deviceType, channelName)
    }

    /**
     * A null item or a null id gives 0, so such rows share one stable id.
     */
    override fun getItemId(position: Int) = ((items[position] as Timer?)?.id ?: 0).toLong()
    /**
     * A null item or a missing type falls back to CORNO's code 1, which selects the default
     * layout.
     */
    override fun getItemViewType(position: Int) =
        (items[position] as Timer?)?.type?.t ?: TimerType.CORNO.t
}

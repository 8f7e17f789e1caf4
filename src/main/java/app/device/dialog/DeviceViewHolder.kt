/*
 * Binds a Device to a circular list card with a name, type and serial, a selection mark and a drag
 * handle. All child views are reached through findCachedViewById, which remembers each lookup in
 * viewCache, so repeated binds of the same recycled itemView skip findViewById. bind does a full
 * refresh, while bindPayloads applies only what each DeviceAdapter.DevicePayload names. The
 * companion's sortMode is shared by every holder: bindPayloads flips it, and any later bind reads
 * it to decide whether the drag handle shows. onItemSelected and onItemClear lift and settle the
 * card while it is dragged.
 */
package app.device.dialog

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import app.attr.ViewIds
import app.base.BaseDeviceViewHolder
import app.net.DeviceConnector
import app.ui.ColorInterpolator
import app.ui.animateHide
import app.ui.animateShow
import app.ui.dpToPx
import app.ui.getColorCompat
import app.ui.nowMillis
import app.ui.toColorStateList
import com.brideto.R
import com.brideto.data.local.db.models.Device
import ir.midenor.needtool.views.A3ImageView

@SuppressLint("SetTextI18n")
class DeviceViewHolder(itemView: View) : BaseDeviceViewHolder<Device>(itemView) {

    /**
     * Keyed by view id and filled lazily; the entries stay valid because a holder keeps the same
     * itemView for its whole life.
     */
    @JvmField
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    companion object {
        // Whether the drag handles are shown; shared by all holders.
        var sortMode = false

        // Each getter returns a fixed string, so every holder reports the same name for the same
        // kind of view.
        val deviceImageTransition: String
            get() = "trans_img_device"

        val optionsTransition: String
            get() = "trans_options"

        val layoutTransition: String
            get() = "trans_rlv"

        val nameTransition: String
            get() = "trans_name"

        val serialTransition: String
            get() = "trans_serial"

        val typeTransition: String
            get() = "trans_type"
    }



    val containerView: View
        get() = itemView

    // Finds a view under the container, caching every view found.
    fun findCachedViewById(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            // A missing id returns null without being stored, so every later call for that id
            // searches the tree again.
            view = containerView.findViewById<View>(id) ?: return null
            viewCache[id] = view
        }
        return view
    }

    /**
     * These casts throw if the id is absent or the view has another type; unlike the calls in
     * bind, they have no null check.
     */
    val deviceImage: AppCompatImageView
        get() = findCachedViewById(ViewIds.imgDevice) as AppCompatImageView

    val optionsImage: AppCompatImageView
        get() = findCachedViewById(ViewIds.imgbOptions) as AppCompatImageView

    val rootLayout: RelativeLayout
        get() = findCachedViewById(ViewIds.rlv) as RelativeLayout

    val nameText: AppCompatTextView
        get() = findCachedViewById(ViewIds.txtName) as AppCompatTextView

    val serialText: AppCompatTextView
        get() = findCachedViewById(ViewIds.txtSerial) as AppCompatTextView

    val typeText: AppCompatTextView
        get() = findCachedViewById(ViewIds.txtType) as AppCompatTextView

    /**
     * mainView and contentView both return the same rlv view.
     */
    fun mainView(): View? {
        return findCachedViewById(ViewIds.rlv)
    }
    /**
     * Restores the resting look that bind gives an unselected card: elevation 5dp and scale 1,
     * animated over 100 ms.
     */
    override fun onItemClear() {
        try {
            // The !! throws if rlv is missing; the catch below only prints the trace.
            ViewCompat.setElevation(findCachedViewById(ViewIds.rlv)!!, dpToPx(5).toFloat())
            findCachedViewById(ViewIds.rlv)?.animate()?.scaleX(1f)?.scaleY(1f)?.setDuration(100)?.start()
        } catch (ignore: Throwable) {
            ignore.printStackTrace()
        }
    }

    /**
     * Lifts the card to 10dp and scales it to 1.1 over 200 ms, above the 8dp used for a selected
     * card.
     */
    override fun onItemSelected() {
        try {
            ViewCompat.setElevation(findCachedViewById(ViewIds.rlv)!!, dpToPx(10).toFloat())
            findCachedViewById(ViewIds.rlv)?.animate()?.scaleX(1.1f)?.scaleY(1.1f)?.setDuration(200)?.start()
        } catch (ignore: Throwable) {
            ignore.printStackTrace()
        }
    }

    override fun bind(item: Device, pos: Int) {
        "bind() >  pos: $pos  -  item: ${item.uniqueId}"


        // Unlike the calls below, this cast is not null-safe, so a missing imgDrag throws here.
        setDragHandle(findCachedViewById(ViewIds.imgDrag) as A3ImageView)
        // Reads the shared sortMode, so a holder bound after sort mode changes still matches the
        // others.
        findCachedViewById(ViewIds.imgDrag)?.visibility = if (sortMode) View.VISIBLE else View.GONE


        findCachedViewById(ViewIds.rlv)?.isEnabled = true
        // From API 22 up, the card is tinted with item.backgroundColor and imgSelected shows the
        // selection. At 21 and below, a drawable is chosen instead, for example selected and demo
        // gives circle_background_demo_selected, and imgSelected is left as it is.
        if (Build.VERSION.SDK_INT > 21) {
            findCachedViewById(ViewIds.imgSelected)?.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            findCachedViewById(ViewIds.rlv)?.let { ViewCompat.setBackgroundTintList(it, item.backgroundColor.toColorStateList()) }
        } else {
            findCachedViewById(ViewIds.rlv)?.setBackgroundResource(
                if (item.isSelected && item.isDemo) {
                    R.drawable.circle_background_demo_selected
                } else if (item.isSelected) {
                    R.drawable.circle_background_selected
                } else if (item.isDemo) {
                    R.drawable.circle_background_demo
                } else R.drawable.circle_background
            )
        }
        // A selected card sits at 8dp, any other at 5dp.
        findCachedViewById(ViewIds.rlv)?.elevation = dpToPx(if (item.isSelected) 8 else 5).toFloat()

        // Devices added within the last few seconds fade from a highlight color to the primary color.
        if (item.isDemo || nowMillis() - item.createdTs >= 3000 || Build.VERSION.SDK_INT <= 21) {
        } else try {
            // Runs only for a non-demo device created under 3000 ms ago on API 22 or higher. For a
            // device 1000 ms old, the tint jumps to colorNewDeviceBg, replacing the tint set
            // above, holds for the 1500 ms delay and then fades to colorPrimary over 3000 ms.
            val color = itemView.context.getColorCompat(R.color.colorNewDeviceBg)
            val colorPrimary: Int = itemView.context.getColorCompat(R.color.colorPrimary)
            findCachedViewById(ViewIds.rlv)?.let { ViewCompat.setBackgroundTintList(it, color.toColorStateList()) }

            val objectAnimator: ValueAnimator = ColorInterpolator.createRgbInterpolator(color, colorPrimary).createAnimator(object : ColorInterpolator.ColorChangeListener {
                override fun onColorChanged(color: Int) {
                    // Called as the color changes, so the tint follows the animated color.
                    findCachedViewById(ViewIds.rlv)?.let { ViewCompat.setBackgroundTintList(it, color.toColorStateList()) }
                }

                override fun onAnimationFinished() {
                    // Clearing the tint at the end lets the background drawable show its own
                    // color, not colorPrimary.
                    findCachedViewById(ViewIds.rlv)?.let { ViewCompat.setBackgroundTintList(it, null) }
                }
            })
            objectAnimator.interpolator = AccelerateDecelerateInterpolator()
            objectAnimator.startDelay = 1500L
            objectAnimator.duration = 3000L
            objectAnimator.start()
        } catch (ignore: Throwable) {
            ignore.printStackTrace()
        }

        (findCachedViewById(ViewIds.txtName) as AppCompatTextView?)?.text = item.name

        // Visibility is reset on every bind; a null type leaves the text empty.
        findCachedViewById(ViewIds.txtType)?.visibility = View.VISIBLE
        (findCachedViewById(ViewIds.txtType) as AppCompatTextView?)?.text = item.type?.knownName(context)

        // The serial is worked out from the ssid, and a null ssid leaves the text empty.
        findCachedViewById(ViewIds.txtSerial)?.visibility = View.VISIBLE
        (findCachedViewById(ViewIds.txtSerial) as AppCompatTextView?)?.text = item.ssid?.let { DeviceConnector.serialFromSsid(it) }
    }

    fun contentView(): View? {
        return findCachedViewById(ViewIds.rlv)
    }

    /**
     * Payloads are applied in list order, and any value not matched below is ignored.
     */
    override fun bindPayloads(item: Device, pos: Int, payloads: List<Any>) {
        "changed() >  pos: $pos  -  payloads: $payloads"

        payloads.forEach {
            when (it) {
                // Refreshes the name and the selection look but, unlike SELECT_STATE_CHANGED,
                // leaves the elevation alone.
                DeviceAdapter.DevicePayload.UPDATE -> {

                    (findCachedViewById(ViewIds.txtName) as AppCompatTextView?)?.text = item.name

                    if (Build.VERSION.SDK_INT > 21) {
                        findCachedViewById(ViewIds.imgSelected)?.visibility = if (item.isSelected) View.VISIBLE else View.GONE
                        findCachedViewById(ViewIds.rlv)?.let { view -> ViewCompat.setBackgroundTintList(view, item.backgroundColor.toColorStateList()) }
                    } else {
                        findCachedViewById(ViewIds.rlv)?.setBackgroundResource(
                            if (item.isSelected && item.isDemo) {
                                R.drawable.circle_background_demo_selected
                            } else if (item.isSelected) {
                                R.drawable.circle_background_selected
                            } else if (item.isDemo) {
                                R.drawable.circle_background_demo
                            } else R.drawable.circle_background
                        )
                    }
                }

                // Repeats bind's selection branch and elevation without touching the name or
                // restarting the new-device fade.
                DeviceAdapter.DevicePayload.SELECT_STATE_CHANGED -> {

                    if (Build.VERSION.SDK_INT > 21) {
                        findCachedViewById(ViewIds.imgSelected)?.visibility = if (item.isSelected) View.VISIBLE else View.GONE
                        findCachedViewById(ViewIds.rlv)?.let { view -> ViewCompat.setBackgroundTintList(view, item.backgroundColor.toColorStateList()) }
                    } else {
                        findCachedViewById(ViewIds.rlv)?.setBackgroundResource(
                            if (item.isSelected && item.isDemo) {
                                R.drawable.circle_background_demo_selected
                            } else if (item.isSelected) {
                                R.drawable.circle_background_selected
                            } else if (item.isDemo) {
                                R.drawable.circle_background_demo
                            } else R.drawable.circle_background
                        )
                    }

                    findCachedViewById(ViewIds.rlv)?.elevation = dpToPx(if (item.isSelected) 8 else 5).toFloat()
                }

                // Writing the shared companion flag from one holder changes what every later bind
                // shows, not just this item.
                DeviceAdapter.DevicePayload.SORT_MODE_ACTIVE -> {
                    findCachedViewById(ViewIds.imgDrag)?.animateShow()
                    sortMode = true
                }

                // Hides the handle with an animation, while later binds hide it at once through
                // the shared flag.
                DeviceAdapter.DevicePayload.SORT_MODE_LOCKED -> {
                    findCachedViewById(ViewIds.imgDrag)?.animateHide()
                    sortMode = false
                }
            }
        }
    }



}

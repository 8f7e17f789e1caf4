/*
 * Full-screen dialog fragment that lists 113 icons named "0" to "112" in a wrapping flexbox grid.
 * Tapping an icon fades the background overlay, dismisses the dialog and passes the icon's string
 * to the callback given to newInstance. A companion field tracks the current dialog: newInstance
 * and onAttach set it, and onDetach clears it only if it still points at this dialog. newInstance
 * returns null while the current dialog is visible, so only one picker is on screen at a time.
 * onSelected is set only by newInstance, so dialogs made any other way ignore picks.
 */
package iconselector

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import app.attr.ViewIds
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.brideto.App
import com.brideto.R
import app.base.ButtonListener
import app.ui.runDelayed
import app.ui.setClickListener
import app.ui.setOnBackPressed

class IconSelectorDialog : DialogFragment() {

	private var adapter: IconAdapter? = null
	// Icons are named by their index.
	private var iconIndices: Array<String> = Array(113) { it.toString() }
	/**
	 * Defaults to a no-op, so a click on a dialog not made by newInstance only closes it.
	 */
	private var onSelected: (String) -> Unit = {}

	override fun getTheme(): Int = R.style.FullScreenDialogTheme

	override fun onAttach(context: Context) {
		super.onAttach(context)
		setCurrent(this)
	}

	override fun onDetach() {
		super.onDetach()
		// The identity check stops an older dialog that detaches late from clearing a newer one
		// already registered by newInstance.
		if (getCurrent() === this) {
			setCurrent(null)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A dialog the system re-creates has no onSelected, so it closes rather than take a pick
		// and drop it.
		if (savedInstanceState != null) dismissAllowingStateLoss()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		App.log("IconSelectorDialog > onCreateView()")

		dialog?.window?.setWindowAnimations(R.style.DialogAnimation)
		dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
		dialog?.window?.setBackgroundDrawableResource(R.color.transparent)

		if (Build.VERSION.SDK_INT >= 22) {
			dialog?.window?.setClipToOutline(true)
		}

		return inflater.inflate(R.layout.df_icon_selector, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		App.log("IconSelectorDialog > onViewCreated()")
		super.onViewCreated(view, savedInstanceState)
		setUpList()
		setOnBackPressed(view) { animateOutAndDismiss() }
		val overlay = view.findViewById<View>(ViewIds.viewBg)
		setClickListener(overlay) { animateOutAndDismiss() }
	}

	/**
	 * Adds the fragment in a plain transaction and prints and swallows any exception, so a failed
	 * show leaves no dialog instead of crashing the caller.
	 */
	override fun show(manager: FragmentManager, tag: String?) {
		try {
			val transaction = manager.beginTransaction()
			transaction.add(this, tag)
			transaction.commit()
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun animateOutAndDismiss() {
		val overlay = view?.findViewById<View>(ViewIds.viewBg)
		overlay?.animate()?.alpha(0.0f)?.setDuration(50)?.start()

		// Dismissal is scheduled through runDelayed instead of happening at once, so the overlay
		// fade has started before the fragment is removed.
		runDelayed(20) {
			dismissAllowingStateLoss()
		}
	}

	private fun setUpList() {
		val selectionListener = object : ButtonListener<String> {
			override fun onItemClick(position: Int, item: String, view: View?) {
				// Dismissal starts before the callback runs, and the callback receives the tapped
				// item's string, such as "42".
				animateOutAndDismiss()
				onSelected.invoke(item)
			}

			override fun onItemLongClick(position: Int, item: String, view: View?): Boolean = false
		}

		adapter = IconAdapter(selectionListener)
		adapter!!.setItems(iconIndices.toList())

		val layoutManager = FlexboxLayoutManager(activity, FlexDirection.ROW, FlexWrap.WRAP)
		val iconList = requireView().findViewById<RecyclerView>(ViewIds.recyclerIcons)
		iconList.layoutManager = layoutManager
		iconList.setHasFixedSize(true)
		iconList.adapter = adapter
	}

	companion object {
		private const val TAG: String = "IconSelectorDialog"
		private var instance: IconSelectorDialog? = null

		fun newInstance(onSelected: (String) -> Unit): IconSelectorDialog? {
			val current = getCurrent()
			// A registered dialog that is not visible, for example one created but not yet shown,
			// does not block creating a new one.
			if (current != null && current.isVisible) {
				return null
			}
			return IconSelectorDialog().also {
				it.onSelected = onSelected
				setCurrent(it)
			}
		}

		fun getCurrent(): IconSelectorDialog? = instance

		fun setCurrent(instance: IconSelectorDialog?) {
			this.instance = instance
		}

		val tagName: String = TAG
	}
}

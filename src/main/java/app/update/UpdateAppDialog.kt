/*
 * Dialog that lists the app-update sources and opens the chosen one. create stores the sources,
 * and the companion points to the newest dialog. On view creation it checks for the two store
 * apps, fills the version text and the list, and wires the ignore toggle. Tapping a row opens the
 * matching store app if it is installed, otherwise the source's link, then closes the dialog. Most
 * steps catch Throwable and only print it.
 */
package app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import app.attr.ViewIds
import app.connection.AppPrefs
import app.ui.PackageLister
import app.ui.setOnTouchClickListener
import com.google.android.material.checkbox.MaterialCheckBox
import com.brideto.App
import com.brideto.R
import com.brideto.ui.app_update.UpdateApp
import ir.midenor.needtool.views.A3LinearLayout

class UpdateAppDialog : DialogFragment() {

    companion object {
        /**
         * Points to the dialog most recently created or attached, until that dialog detaches.
         */
        var instance: UpdateAppDialog? = null

        /**
         * May return null once the dialog has detached.
         */
        fun current() = instance

        /**
         * Sets the sources and the select-all flag, and records the new dialog as instance before
         * it is shown.
         */
        fun create(updates: List<UpdateApp.Source>, hideSelectAll: Boolean): UpdateAppDialog {
            return UpdateAppDialog().apply {
                this.updates = updates
                this.hideSelectAll = hideSelectAll
                instance = this
            }
        }
    }

    private var updates: List<UpdateApp.Source>? = null
    private var hideSelectAll: Boolean = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        instance = this
    }

    override fun onDetach() {
        super.onDetach()
        // The identity check stops an older dialog from clearing instance when a newer one has
        // already taken it.
        if (instance === this) instance = null
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        App.log("UpdateAppDialog > onCreateView()")
        // Title removal and the background are applied to the dialog window before the layout is
        // inflated.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawableResource(R.drawable.circle_background)
        if (Build.VERSION.SDK_INT >= 22) {
            dialog?.window?.setClipToOutline(true)
        }
        return inflater.inflate(R.layout.df_updateapp, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * openStore reads these flags. While the package checks have not reported back, they stay
     * false and the row's link is used.
     */
    private var hasPlayStore: Boolean = false
    private var hasBazaar: Boolean = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        App.log("UpdateAppDialog > onViewCreated()")
        super.onViewCreated(view, savedInstanceState)
        PackageLister.fetchPackages(
            requireContext(), arrayOf("com.android.vending", "com.google.market")
        ) { hasPlayStore = !it.isNullOrEmpty() }
        PackageLister.fetchPackages(
            requireContext(), arrayOf("com.farsitel.bazaar")
        ) { hasBazaar = !it.isNullOrEmpty() }
        try {
            requireView().findViewById<AppCompatTextView>(ViewIds.txtVersion)
                ?.also { it.text = updates?.get(0)?.versionName }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
        requireView().findViewById<A3LinearLayout>(ViewIds.lytIgnore)
            ?.also { its -> its.visibility = if (hideSelectAll) View.GONE else View.VISIBLE }
        requireView().findViewById<A3LinearLayout>(ViewIds.lytIgnore)
            ?.also { its ->
                its.setOnTouchClickListener {
                    try {
                        // Flips the checkbox by hand because the whole row is the touch target.
                        // The new state is then saved as ignored or not for every listed
                        // versionCode.
                        requireView().findViewById<MaterialCheckBox>(ViewIds.chkIgnore)
                            ?.also { it.isChecked = !requireView().findViewById<MaterialCheckBox>(ViewIds.chkIgnore)!!.isChecked }
                        val ignoreUpdate =
                            requireView().findViewById<MaterialCheckBox>(ViewIds.chkIgnore)!!.isChecked
                        updates?.forEach {
                            AppPrefs.get(requireContext()).setIgnoredAppUpdate(it.versionCode, ignoreUpdate)
                        }
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }
                }
            }
        try {
            requireView().findViewById<ListView>(ViewIds.lstSources)
                .also { it.adapter = UpdateAdapter(requireContext(), updates!!) }
            requireView().findViewById<ListView>(ViewIds.lstSources)
                .also { its ->
                    its.setOnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                        openStore(
                            parent, view, position, id
                        )
                    }
                }
        } catch (ex: Throwable) {
            ex.printStackTrace()
        }
    }

    /**
     * Adds the dialog with a plain transaction and commit, and any exception while doing so is
     * printed rather than thrown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft: FragmentTransaction = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun openStore(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        try {
            // The list position is used directly as the index into updates, matching the adapter's
            // order.
            val up = updates?.get(position)
            val intent = Intent(Intent.ACTION_VIEW)
            // The source strings "googlePlay" and "cafeBazaar" are matched exactly. A store app is
            // targeted only if its package check found it; otherwise the else branch opens the
            // link.
            if (up?.source == "googlePlay" && hasPlayStore) {
                intent.data = Uri.parse(
                    "market://details?id=${context?.packageName}"
                )
                intent.setPackage("com.android.vending")
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
            } else if (up?.source == "cafeBazaar" && hasBazaar) {
                intent.data = Uri.parse("bazaar://details?id=${context?.packageName}")
                intent.setPackage("com.farsitel.bazaar")
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
            } else {
                // A null link or missing source makes this fail, and the catch prints the error
                // without opening anything.
                intent.data = Uri.parse(up?.link)
            }
            startActivity(intent)
            // The dialog closes only after startActivity returns without throwing.
            dismissAllowingStateLoss()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

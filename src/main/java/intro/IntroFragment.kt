package intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.connection.AppPrefs
import com.brideto.R
import java.util.Locale

/**
 * The first-run language pick over the main screen. A pick is stored as the app language and
 * handed to the listener with changed = true.
 */
class IntroFragment : Fragment() {

    /** Set again by MainAct on a fragment that the system restored, which has lost it. */
    var listener: ((Locale, Boolean) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_intro, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.btnLangFa).setOnClickListener { pick("fa") }
        view.findViewById<View>(R.id.btnLangEn).setOnClickListener { pick(Locale.US.language) }
    }

    private fun pick(language: String) {
        AppPrefs.get(requireContext()).apply {
            appLang = language
            frgLangShown = true
        }
        listener?.invoke(Locale(language), true)
    }

    companion object {
        fun newInstance(listener: (Locale, Boolean) -> Unit) = IntroFragment().apply { this.listener = listener }
    }
}

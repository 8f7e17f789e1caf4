/*
 * Base fragment that records when its view is created and empties its int-keyed view cache each
 * time the view is destroyed.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    val viewCache = mutableMapOf<Int, View>()
    private var viewCreatedAt = System.currentTimeMillis()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewCreatedAt = System.currentTimeMillis()
        return null
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    /**
     * Open so subclasses can release more; an override should call super so the map is still
     * emptied.
     */
    open fun clearViewCache() {
        viewCache.clear()
    }


}

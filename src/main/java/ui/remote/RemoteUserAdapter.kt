/*
 * Builds the list adapter for RemoteUser rows: getListener returns the ButtonListener passed to
 * the constructor, and onCreateViewHolder inflates itm_ru into a RemoteUserViewHolder.
 */
package ui.remote

import android.view.LayoutInflater
import android.view.ViewGroup
import com.brideto.R
import com.brideto.ui.setting.remote.RemoteUser
import app.base.BaseChannelAdapter
import app.base.ButtonListener

class RemoteUserAdapter(
    private var dataSource: ButtonListener<RemoteUser>
) : BaseChannelAdapter<RemoteUser,RemoteUserViewHolder>() {

    override fun getListener(): ButtonListener<RemoteUser> = dataSource

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoteUserViewHolder {

        // Passing false leaves attaching the row to the list, while parent still supplies its
        // layout params.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.itm_ru, parent, false)
        return RemoteUserViewHolder(view)
    }

}

package groups

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.group.ui.GroupFragment
import app.ui.addToTransaction
import app.ui.getViewLifecycleScope
import app.ui.groupedit.EditGroupFragment
import app.ui.sfm
import app.ui.show
import app.util.applyTransaction
import com.brideto.App
import com.brideto.R
import com.brideto.data.local.db.models.Device
import com.brideto.data.local.db.models.Group
import com.brideto.ui.MainAct
import com.brideto.utils.connection.ConnMngr

/**
 * The groups tab: the stored groups in their order, each opening its group screen over the list,
 * and the add button, which opens the edit screen of a new group. A group screen hides the button
 * while it is open.
 */
class GroupsTabFrg : Fragment() {

    private var groups: List<Group> = emptyList()

    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        if (childFragmentManager.backStackEntryCount == 0) view?.findViewById<View>(R.id.addButton)?.show()
    }

    /** The device open on top of a group's devices list, or null while the list shows. */
    fun setCurrent(device: Device?) = ConnMngr.setCurrentGroupDevice(device)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        instance = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.frg_groups_tab, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<ListView>(R.id.lstGroups)
        list.setOnItemClickListener { _, _, position, _ -> openGroup(groups[position]) }
        view.findViewById<View>(R.id.addButton).setOnClickListener {
            getViewLifecycleScope().launchWhenResumed {
                applyTransaction(sfm.beginTransaction().addToTransaction(R.id.frameGlob, EditGroupFragment.createFragment(Group())))
                    .commit()
            }
        }
        childFragmentManager.addOnBackStackChangedListener(backStackListener)
        App.database!!.modemDao.observeGroupMembers().observe(viewLifecycleOwner) { members ->
            groups = members.map { it.group }
            list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, groups.map { it.name })
        }
    }

    override fun onDestroyView() {
        childFragmentManager.removeOnBackStackChangedListener(backStackListener)
        super.onDestroyView()
    }

    private fun openGroup(group: Group) {
        childFragmentManager.beginTransaction()
            .addToTransaction(R.id.frgGroupsTab, GroupFragment.newInstance(group))
            .commit()
    }

    companion object {

        private var instance: GroupsTabFrg? = null

        fun getInstance() = instance

        fun getOrCreate(): GroupsTabFrg {
            if (instance == null) instance = GroupsTabFrg()
            return instance!!
        }
    }
}

/** The groups tab's add button, for the screens shown in the tab. */
val MainAct.addButton: View?
    get() = GroupsTabFrg.getInstance()?.view?.findViewById(R.id.addButton)

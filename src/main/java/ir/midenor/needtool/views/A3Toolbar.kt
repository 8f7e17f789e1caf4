package ir.midenor.needtool.views

import android.content.Context
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.ActionMenuItem
import androidx.appcompat.widget.Toolbar
import com.brideto.R

/**
 * The screens' toolbar: a back button and the menu given in the layout (app:menu), each reported
 * to a lambda.
 */
class A3Toolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {

    /**
     * Setting it shows the back arrow when the layout gave no navigation icon.
     */
    var onNavigationClick: (() -> Unit)? = null
        set(value) {
            field = value
            if (navigationIcon == null) setNavigationIcon(R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { field?.invoke() }
        }

    /**
     * Gets the item, its id and the item's view on the toolbar (null while it sits in the overflow).
     */
    var onMenuClick: ((menuItem: MenuItem, id: Int, view: View?) -> Unit)? = null
        set(value) {
            field = value
            setOnMenuItemClickListener { item ->
                field?.invoke(item, item.itemId, findViewById(item.itemId))
                field != null
            }
            // Buttons laid out as the toolbar's own children (itmTrash...) report as menu items too.
            for (child in (0 until childCount).map { getChildAt(it) }.filter { it.id != View.NO_ID })
                child.setOnClickListener { field?.invoke(ActionMenuItem(context, 0, child.id, 0, 0, child.contentDescription), child.id, child) }
        }
}

/*
 * List adapter that shows one row per update source, with the source's message and icon. Each row
 * is inflated fresh. Picasso loads the icon, with a placeholder until it arrives. The icon is
 * drawn half-transparent until the load succeeds.
 */
package app.update

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.brideto.R
import com.brideto.ui.app_update.UpdateApp
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.lang.Exception

class UpdateAdapter(
    context: Context, private val updates: List<UpdateApp.Source>
) : BaseAdapter() {

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int = updates.size

    /**
     * Returns the UpdateApp.Source at that index; getView casts it back.
     */
    override fun getItem(position: Int): Any = updates[position]

    /**
     * The row id is just its position, so ids are not stable if the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, ignored: View?, parent: ViewGroup): View {
        val view: View = inflater.inflate(R.layout.itm_appupdate, parent, false)
        val txt: AppCompatTextView = view.findViewById(R.id.txt)
        val img: AppCompatImageView = view.findViewById(R.id.img)
        val source = getItem(position) as UpdateApp.Source
        txt.text = source.message
        // Dims the image until Picasso reports success; on error it stays at 0.5 with the
        // placeholder.
        img.alpha = 0.5f
        Picasso.get().load(source.icon)
            .placeholder(R.drawable.ic_outlined_placeholder)
            .into(img,
                object : Callback {
                    override fun onSuccess() {
                        img.alpha = 1f
                    }

                    override fun onError(ex: Exception) {
                    }
                })
        return view
    }
}

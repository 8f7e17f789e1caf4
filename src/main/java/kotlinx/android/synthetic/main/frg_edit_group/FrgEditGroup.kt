/*
 * Fragment getters for the group editing screen's views. Every one goes through requireView, so
 * reading any of them before onCreateView returns or after onDestroyView throws
 * IllegalStateException. Each read searches the view tree again.
 */
package kotlinx.android.synthetic.main.frg_edit_group

import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.brideto.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import ir.midenor.needtool.views.A3Toolbar

// The views of res/layout/frg_edit_group.xml, as the Kotlin Android Extensions gave them.
val Fragment.toolbar: A3Toolbar get() = requireView().findViewById(R.id.toolbar)
val Fragment.cardName: MaterialCardView get() = requireView().findViewById(R.id.cardName)
val Fragment.edtName: TextInputEditText get() = requireView().findViewById(R.id.edtName)
val Fragment.imgName: AppCompatImageView get() = requireView().findViewById(R.id.imgName)
/**
 * Typed as the plain RecyclerView, so any subclass in the layout is accepted.
 */
val Fragment.recyclerView: RecyclerView get() = requireView().findViewById(R.id.recyclerView)
val Fragment.btnAdd: MaterialButton get() = requireView().findViewById(R.id.btnAdd)
val Fragment.btnDelete: MaterialButton get() = requireView().findViewById(R.id.btnDelete)

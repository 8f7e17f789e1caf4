/*
 * Fragment getters for the two-channel socket screen, each looked up on every read.
 */
package kotlinx.android.synthetic.main.frg_dev_socket_ch_2

import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import com.brideto.R
import com.brideto.ui.customviews.SocketPowerButton
import com.google.android.material.card.MaterialCardView
import ir.midenor.needtool.views.A3ImageView

// The views of res/layout/frg_dev_socket_ch_2.xml, as the Kotlin Android Extensions gave them.
val Fragment.socketPowerBtn1: SocketPowerButton? get() = view?.findViewById(R.id.socketPowerBtn1)
val Fragment.socketPowerBtn2: SocketPowerButton? get() = view?.findViewById(R.id.socketPowerBtn2)
val Fragment.cvRefreshBatteryProtect: MaterialCardView? get() = view?.findViewById(R.id.cvRefreshBatteryProtect)
/**
 * The three getters above yield null while the fragment has no view, and their callers must handle
 * that null. These two use requireView, which throws IllegalStateException in that state.
 */
val Fragment.imgBatteryProtect: A3ImageView get() = requireView().findViewById(R.id.imgBatteryProtect)
val Fragment.prbBatteryProtect: ProgressBar get() = requireView().findViewById(R.id.prbBatteryProtect)

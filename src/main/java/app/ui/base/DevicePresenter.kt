package app.ui.base

import com.brideto.data.local.db.models.Device
import ir.midenor.pullrefreshlayout.PullRefreshLayout

/**
 * The open device screen as the devices tab sees it: the tab reloads the device from the database
 * and hands the fresh copy over when it comes back.
 */
interface DevicePresenter {
    /** True when the tab should reload its devices on return. */
    val isRefreshNeeded: Boolean

    val currentDevice: Device?

    fun updateDevice(device: Device?)

    /**
     * keepPpk: the stored state is the one shown; updateChannels: the stored channels changed.
     */
    fun applyChanges(keepPpk: Boolean, updateChannels: Boolean)

    /** The user pulled the screen; returns whether a refresh started. */
    fun refresh(layout: PullRefreshLayout?): Boolean
}

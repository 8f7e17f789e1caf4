/*
 * Guides the user from missing location permission or disabled location services to a usable
 * state, then reports the outcome through one stored Boolean callback. showPermissionDialog stores
 * the callback and, after a delay on the main thread, shows a confirm dialog whose button either
 * requests permissions or runs a Play Services settings check. The host activity must forward its
 * result callbacks to onActivityResult2 and onRequestPermissionsResult2, where request codes 1000,
 * 1001 and 1002 route back into the flow. One shared instance keeps the activity, callback, dialog
 * and timing state between calls.
 */
package app.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.core.app.ActivityCompat
import app.ui.Clock
import app.ui.getStringRes
import app.ui.hasLocationPermission
import app.ui.isLocationEnabled
import app.ui.postDelayed
import app.ui.runDelayed
import app.ui.runOnMainThread
import app.ui.showToast
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.brideto.R
import com.brideto.utils.sweetalert.SweetAlertDialog

@SuppressLint("SetTextI18n")
class LocationHelper private constructor (private var activity: Activity?) {
    companion object {
        /**
         * The single shared instance, so the callback, dialog and lastShownTime carry over between
         * callers.
         */
        private var current: LocationHelper? = null
        private val LOCATION_PERMISSIONS = arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION
        )

        fun obtain(activity: Activity): LocationHelper {
            if (current == null) {
                current = LocationHelper(activity)
            }
            // Rebinds the activity even when the instance is reused, so later dialogs and requests
            // target the latest caller.
            current?.activity = activity
            return current as LocationHelper
        }
    }

    /**
     * Time of the last dialog show, used for the 1000 ms double-show guard.
     */
    private var lastShownTime = 0L
    /**
     * Set per branch in showDialogInternal: true when the flow continues into the settings check,
     * false for the permission-only path.
     */
    private var pending = false
    private var dialog: SweetAlertDialog? = null
    /**
     * Replaced on each showPermissionDialog call; every outcome of the flow ends by invoking it.
     */
    private var callback: ((Boolean) -> Unit) = {}

    private fun enableLocationSettings2() {
        try {
            // Without Play Services, opens the system location settings screen; its result comes
            // back as 1002 in onActivityResult2.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity!!) != ConnectionResult.SUCCESS) {
                activity!!.startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    1002
                )
            } else {
                // checks whether the device location settings are satisfied
                val locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER)
                val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
                // Success means current settings already satisfy a low-power request, so true is
                // reported at once; failure goes to handleSettingsFailure.
                val task = LocationServices.getSettingsClient(activity!!).checkLocationSettings(builder.build())
                task
                    .addOnSuccessListener(activity!!) { response ->
                        "enableLocationSettings() > addOnSuccessListener() > response: $response"
                        callback(true)
                    }
                    .addOnFailureListener(activity!!) { e ->
                        handleSettingsFailure(e)
                    }
                builder.setAlwaysShow(true)
            }
        } catch (t: Throwable) {
            // Any exception here, including a null activity hit by !!, reports false.
            t.printStackTrace()
            callback(false)
        }
    }

    private fun handleSettingsFailure(e: Exception) {
        e.printStackTrace()
        if (e.localizedMessage != null) {
            "enableLocationSettings() > addOnFailureListener() > error: ${e.localizedMessage}"
        }
        try {
            // The resolution dialog's result returns as request code 1002, and onActivityResult2
            // then reports whether location is enabled.
            if (e is ResolvableApiException) {
                // Location settings are NOT satisfied,  but this can be fixed  by showing the user a dialog.
                e.startResolutionForResult(activity!!, 1002)
            } else {
                // Location settings are not satisfied. However, we have no way to fix the
                // settings so we won't show the dialog.
                showToast(activity!!, R.string.error_in_location_system)
                callback(false)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            callback(false)
        }
    }

    private fun showDialogInternal(forWhat: ScanPurpose) {
        try {
            if (activity == null) return
            val s = Clock.now()
            // For example, a dialog shown at 5000 ms blocks a call at 5800 ms, which returns
            // without invoking the callback.
            if (s - lastShownTime < 1000) return // prevent double-show

            val activity = activity ?: return

            if (dialog?.isShowing == true) return

            val msg = when (forWhat) {
                ScanPurpose.START_SCAN -> getStringRes(
                    activity,
                    R.string.location_permission_is_needed_to_scan_wifi
                )
                ScanPurpose.GET_STATE -> getStringRes(
                    activity,
                    R.string.location_permission_is_needed_to_get_wifi_status
                )
            }
            var onGiveClick: (() -> Unit)? = null
            // If both are missing, permissions are requested with 1001 and then chained into the
            // settings check. If only services are off, the settings check runs. If only
            // permission is missing, the request uses 1000. With both present it returns with no
            // dialog and no callback.
            if (!activity.isLocationEnabled() && !activity.hasLocationPermission()) {
                onGiveClick = {
                    ActivityCompat.requestPermissions(this.activity!!, LOCATION_PERMISSIONS, 1001)
                }
                pending = true
            } else if (!activity.isLocationEnabled()) {
                onGiveClick = {
                    enableLocationSettings2()
                }
                pending = true
            } else if (!activity.hasLocationPermission()) {
                onGiveClick = {
                    ActivityCompat.requestPermissions(this.activity!!, LOCATION_PERMISSIONS, 1000)
                }
                pending = false
            } else {
                return
            }

            dialog = SweetAlertDialog(activity, true, true, 3)
            dialog!!.let {
                it.setTitle(getStringRes(activity, R.string.notice))
                // Set only after onGiveClick runs without throwing, so Cancel, back or an outside
                // dismissal reports false through the dismiss listener.
                var isOkClicked = false
                it.setOnDismissListener { if (!isOkClicked) callback(false) }
                it.setContentText(msg)
                it.setConfirmButton(getStringRes(activity, R.string.i_grant)) { sDialog ->
                    try {
                        this.activity!!
                        onGiveClick!!()
                        isOkClicked = true
                    } catch (t: Throwable) {
                        t.printStackTrace()
                    }
                    sDialog.dismissWithAnimation()
                }
                it.setCancelButton(getStringRes(activity, R.string.no)) { sDialog ->
                    sDialog.dismissWithAnimation()
                }
                it.show()
                // Recorded after show so the double-show guard counts from actual display.
                lastShownTime = Clock.now()
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            callback(false)
        }
    }

    fun clearPending() {
        try {
            if (pending) {
                pending = false
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * The callback is stored immediately, so a second call within the delay overwrites the first
     * caller's callback before either dialog appears.
     */
    fun showPermissionDialog(forWhat: ScanPurpose = ScanPurpose.GET_STATE, delay: Long = 1500L, callback: ((Boolean) -> Unit) = {}) {
        this.callback = callback
        postDelayed(delay) {
            runOnMainThread {
                showDialogInternal(forWhat)
            }
        }
    }

    /**
     * Handles status of GPS Location Settings Alerts
     */
    fun onActivityResult2(requestCode: Int, resultCode: Int, data: Intent?) {
        "onActivityResult($requestCode, $resultCode, $data)"
        when (requestCode) {
            1002 -> {
                runDelayed(1000) {
                    // Waits 1000 ms before reading the location state, and reports that state
                    // regardless of resultCode; false if the activity is gone.
                    callback(activity?.let { it.isLocationEnabled() } ?: false)
                }
            }
        }
    }

    fun onRequestPermissionsResult2(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        "onRequestPermissionsResult($requestCode, ${permissions.joinToString("|")}, ${grantResults.joinToString("-")})"
        when (requestCode) {
            1001 -> {
                "onRequestPermissionsResult() > activity.hasLocationPerm: ${activity?.let { it.hasLocationPermission() }}"
                // On the combined path, a grant continues into the settings check, which then
                // reports the final result.
                if (activity?.let { it.hasLocationPermission() } == true) {
                    enableLocationSettings2()
                } else {
                    callback(false)
                }
            }
            1000 -> {
                // The permission-only path reports the permission state directly.
                callback(activity?.let { it.hasLocationPermission() } ?: false)
            }
        }
    }

    /**
     * Selects which explanatory message the dialog shows.
     */
    enum class ScanPurpose {
        START_SCAN, GET_STATE
    }
}

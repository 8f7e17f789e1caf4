/*
 * Reports whether the GPS or network location provider is enabled, treating a null
 * locationManager() result as disabled.
 */
package app.ui

import android.content.Context
import android.location.LocationManager

fun Context.isLocationEnabled() = isGpsEnabled() || isNetworkEnabled()

fun Context.isGpsEnabled(): Boolean =
        locationManager()?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false

fun Context.isNetworkEnabled(): Boolean =
        locationManager()?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false

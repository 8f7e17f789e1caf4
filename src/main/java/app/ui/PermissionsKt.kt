/*
 * Each location or Wi-Fi check here comes down to ACCESS_FINE_LOCATION, checked via
 * ContextCompat.checkSelfPermission.
 */
package app.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

fun Context.hasFineLocationPermission(): Boolean = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)

/**
 * The result is true only for PERMISSION_GRANTED.
 */
fun Context.hasPermission(permission: String): Boolean = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun Context.hasLocationPermission(): Boolean = hasFineLocationPermission()

/** The permission a Wi-Fi scan needs: fine location. */
fun hasPermissions(context: Context): Boolean = context.hasFineLocationPermission()

/*
 * Lists the installed non-system packages whose names appear in a given array, working on a new
 * lowest-priority thread. fetchPackages starts that thread. The worker loads the installed
 * packages, drops the system ones, removes every package not named, and calls the callback on the
 * worker thread. Errors are printed, and an empty list is delivered if nothing was delivered yet.
 */
package app.ui

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Process

object PackageLister {
    private fun Context.getUserPackages(): MutableList<PackageInfo> {
        return try {
            packageManager.getInstalledPackages(PackageManager.GET_GIDS).let {
                val userApps = it
                var index = 0
                while (index < userApps.size) {
                    if (userApps[index].isSystemPackage()) {
                        // The post-decrement cancels the following increment, so the element that
                        // shifts into this slot is checked next.
                        userApps.removeAt(index--)
                    }
                    index++
                }
                userApps
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            ArrayList()
        }
    }

    private fun Context.filterPackagesInBackground(
            packages: Array<String>, callback: ((List<PackageInfo>) -> Unit)?) {
        var delivered = false
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)
            // Iterates the original list while removing from a copy, so the list being iterated is
            // never modified.
            getUserPackages().let { userAppsUnsafe ->
                ArrayList(userAppsUnsafe).let { userApps ->
                    userAppsUnsafe.forEach { appInfo ->
                        if (!packages.any { packageName -> appInfo.packageName == packageName })
                            userApps.remove(appInfo)
                    }
                    // Set before the callback, so an exception thrown by the callback itself
                    // doesn't trigger a second, empty delivery.
                    delivered = true
                    callback?.invoke(userApps)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            if (!delivered) callback?.invoke(ArrayList())
        }
    }

    private fun PackageInfo.isSystemPackage(): Boolean {
        return applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }

    fun fetchPackages(context: Context, packageNames: Array<String>, callback: ((List<PackageInfo>) -> Unit)?) {
        val lister = Thread {
            context.filterPackagesInBackground(packageNames, callback)
        }
        lister.start()
    }
}

/*
 * Decides whether the app came from Google Play by comparing the installer package name with the
 * Play Store package name; resolveInstallerPackage chooses the lookup API by SDK level, and
 * isInstalledFromPlayStore turns any exception from it into false.
 */
package com.misavel.stealthbrowse.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

/**
 * Resolves whether this app was installed from Google Play.
 */
object InstallSourceHelper {

    private const val TAG = "InstallSourceHelper"

    const val PLAY_STORE_PACKAGE = "com.android.vending"

    /**
     * True when the installer package is Google Play; false when it differs or cannot be resolved.
     */
    @JvmStatic
    fun isInstalledFromPlayStore(context: Context): Boolean {
        return try {
            val installer = resolveInstallerPackage(context)
            // A null installer compares unequal, so an unknown source also yields false.
            val isPlay = installer == PLAY_STORE_PACKAGE
            Log.d(TAG, "installer=$installer play=$isPlay")
            isPlay
        } catch (e: Exception) {
            Log.w(TAG, "Unable to resolve install source: ${e.message}")
            false
        }
    }

    @Throws(PackageManager.NameNotFoundException::class)
    @JvmStatic
    fun resolveInstallerPackage(context: Context): String? {
        val pm = context.packageManager
        val pkg = context.packageName
        // On Android R and later the install source info is queried, preferring the installing
        // package and falling back to the initiating one; older releases use the deprecated
        // single-name lookup.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val info = pm.getInstallSourceInfo(pkg)
            info.installingPackageName
                ?: info.initiatingPackageName
        } else {
            @Suppress("DEPRECATION")
            pm.getInstallerPackageName(pkg)
        }
    }
}

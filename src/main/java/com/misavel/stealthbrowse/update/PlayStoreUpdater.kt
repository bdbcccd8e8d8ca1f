/*
 * Drives Google Play in-app updates for one Activity through a single AppUpdateManager. Based on
 * the reported availability and install status, the code starts an immediate or flexible flow,
 * shows a restart dialog for a downloaded update, or falls back to opening the Play listing. The
 * install-state listener registered by attach, onResume and checkAndStart all call
 * promptCompleteUpdate, so each path that sees the DOWNLOADED state shows the prompt. detach
 * unregisters the listener and clears the field, so a later attach registers it again. The
 * companion adds a check with no UI and the listing launcher.
 */
package com.misavel.stealthbrowse.update

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.misavel.stealthbrowse.R
import com.misavel.stealthbrowse.UpdateChecker
import com.misavel.stealthbrowse.ui.GlassDialog
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * In-app updates via Google Play.
 *
 * Call [attach] to get notified when a download completes, [onResume] from the host Activity,
 * and [checkAndStart] when the user taps Update.
 */
class PlayStoreUpdater(private val activity: Activity) {

    /**
     * Created once per updater from the application context; every query, listener and flow in
     * this instance goes through it.
     */
    private val appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
    /**
     * Non-null only while registered; this is also the guard that keeps attach from registering
     * twice.
     */
    private var listener: InstallStateUpdatedListener? = null

    fun attach() {
        if (listener != null) return
        listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                promptCompleteUpdate()
            }
        }
        appUpdateManager.registerListener(listener!!)
    }

    fun detach() {
        listener?.let { appUpdateManager.unregisterListener(it) }
        listener = null
    }

    /** Prompts to finish a downloaded update or resumes an in-progress immediate update. */
    fun onResume() {
        // Installs from any other source skip the Play query entirely; checkAndStart has no such
        // gate.
        if (!InstallSourceHelper.isInstalledFromPlayStore(activity)) return
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (activity.isFinishing) return@addOnSuccessListener
                // The success callback runs later, so the finishing check above guards against a
                // closing Activity. A finished download takes precedence, and an in-progress
                // update is resumed only as IMMEDIATE; otherwise nothing happens.
                when {
                    info.installStatus() == InstallStatus.DOWNLOADED -> promptCompleteUpdate()
                    info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ->
                        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                            startFlow(info, AppUpdateType.IMMEDIATE)
                    else -> Unit
                }
            }
    }

    /**
     * User-initiated check (clicked Update). Shows Play UI when an update exists,
     * or opens the Play listing when no in-app flow can start.
     */
    suspend fun checkAndStart(): PlayCheckResult {
        // Registering here means a flexible download started below still triggers the restart
        // prompt once it reaches DOWNLOADED; repeated calls do nothing.
        attach()
        // A failed Play task arrives as null rather than as an exception. Both this catch and the
        // null check below end in the store listing and OPENED_STORE.
        val info = try {
            awaitAppUpdateInfo(appUpdateManager)
        } catch (e: Exception) {
            Log.w(TAG, "Play update check failed: ${e.message}")
            openPlayStoreListing(activity)
            return PlayCheckResult.OPENED_STORE
        }

        if (info == null) {
            openPlayStoreListing(activity)
            return PlayCheckResult.OPENED_STORE
        }

        val hasUpdate = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
        // Runs before any branch returns, so UpdateChecker receives the flag in every case that
        // got info. For an in-progress update, hasUpdate is false.
        UpdateChecker(activity).setPlayUpdateAvailable(hasUpdate)

        // Cases are checked in order: a finished download, then a resumable flow, then a fresh
        // update. Anything else, such as UPDATE_NOT_AVAILABLE or UNKNOWN, returns UP_TO_DATE with
        // no UI.
        when {
            info.installStatus() == InstallStatus.DOWNLOADED -> {
                promptCompleteUpdate()
                return PlayCheckResult.STARTED
            }
            info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                // A resumed update prefers IMMEDIATE, the reverse of the fresh-update branch. For
                // example, with both types allowed this picks IMMEDIATE, while a fresh update with
                // both allowed picks FLEXIBLE.
                val type = when {
                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
                    info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
                    else -> null
                }
                if (type != null && startFlow(info, type)) return PlayCheckResult.STARTED
                openPlayStoreListing(activity)
                return PlayCheckResult.OPENED_STORE
            }
            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE -> {
                val type = when {
                    info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
                    else -> null
                }
                // If neither type is allowed, or starting the flow threw, the user is sent to the
                // listing instead.
                return if (type != null && startFlow(info, type)) {
                    PlayCheckResult.STARTED
                } else {
                    openPlayStoreListing(activity)
                    PlayCheckResult.OPENED_STORE
                }
            }
            else -> {
                return PlayCheckResult.UP_TO_DATE
            }
        }
    }

    /**
     * Returns true once the flow is requested without a synchronous throw. A later task failure is
     * handled in the failure listener, which opens the listing unless the Activity is finishing. A
     * false result sends the caller to its own listing fallback.
     */
    private fun startFlow(info: AppUpdateInfo, type: Int): Boolean {
        return try {
            appUpdateManager.startUpdateFlow(
                info,
                activity,
                AppUpdateOptions.newBuilder(type).build()
            ).addOnFailureListener { e ->
                Log.w(TAG, "startUpdateFlow failed: ${e.message}")
                if (!activity.isFinishing) openPlayStoreListing(activity)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "startUpdateFlow threw: ${e.message}")
            false
        }
    }

    /**
     * Skipped for a finishing Activity. Any exception from building or showing the dialog is
     * logged, not thrown. The negative button only dismisses, leaving the downloaded update
     * pending.
     */
    private fun promptCompleteUpdate() {
        if (activity.isFinishing) return
        try {
            GlassDialog.Builder(activity)
                .setTitle(activity.getString(R.string.play_update_downloaded_title))
                .setMessage(activity.getString(R.string.play_update_downloaded_message))
                .setPositiveButton(activity.getString(R.string.play_update_restart)) {
                    // completeUpdate asks Play to install the downloaded update and restart the
                    // app.
                    appUpdateManager.completeUpdate()
                }
                .setNegativeButton(activity.getString(R.string.action_later), null)
                .show()
        } catch (e: Exception) {
            Log.w(TAG, "Unable to prompt Play update restart: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "PlayStoreUpdater"

        /** Quiet availability-only check (no UI). */
        suspend fun isUpdateAvailable(context: Context): Boolean {
            // Uses its own manager built from the given context, so no updater instance or
            // Activity is needed. A failed task, null info, a thrown exception and any
            // availability other than UPDATE_AVAILABLE all give false.
            return try {
                val appUpdateManager = AppUpdateManagerFactory.create(context.applicationContext)
                val info = awaitAppUpdateInfo(appUpdateManager) ?: return false
                info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
            } catch (e: Exception) {
                Log.w(TAG, "Play availability check failed: ${e.message}")
                false
            }
        }

        /** Opens this app's Play Store listing, falling back to the web listing. */
        fun openPlayStoreListing(context: Context) {
            // First tries the market URI, pinned to the Play Store package. If no activity handles
            // it, the https listing opens in any app that can view it. NEW_TASK lets a
            // non-Activity context start either intent, and other failures are logged, not thrown.
            val appId = context.packageName
            val marketIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$appId")
            ).apply {
                setPackage(InstallSourceHelper.PLAY_STORE_PACKAGE)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                context.startActivity(marketIntent)
            } catch (_: ActivityNotFoundException) {
                val webIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appId")
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                try {
                    context.startActivity(webIntent)
                } catch (e: Exception) {
                    Log.w(TAG, "Unable to open Play Store listing: ${e.message}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "Unable to open Play Store listing: ${e.message}")
            }
        }

        /**
         * Bridges the Play task to a coroutine: success resumes with the info and failure resumes
         * with null. The isActive checks skip resuming once the coroutine has been cancelled.
         */
        private suspend fun awaitAppUpdateInfo(appUpdateManager: AppUpdateManager): AppUpdateInfo? =
            suspendCancellableCoroutine { cont ->
                appUpdateManager.appUpdateInfo
                    .addOnSuccessListener { info ->
                        if (cont.isActive) cont.resume(info)
                    }
                    .addOnFailureListener {
                        if (cont.isActive) cont.resume(null)
                    }
            }
    }
}

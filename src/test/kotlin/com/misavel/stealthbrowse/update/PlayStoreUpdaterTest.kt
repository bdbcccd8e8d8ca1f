/*
 * Robolectric tests of PlayStoreUpdater and InstallSourceHelper, using Play Core's
 * FakeAppUpdateManager to play the role of Play. updater() puts the fake into the updater's
 * private appUpdateManager field by reflection; without one, the updater keeps its own manager.
 * await starts a suspend call on the test thread and idles the main looper so that Play's
 * callbacks resume it. The tests cover the store-listing fallbacks, an up-to-date check, a
 * flexible update through to the restart prompt, prompting on resume after detach, and how the
 * install source is classed as Play.
 */
package com.misavel.stealthbrowse.update

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.misavel.stealthbrowse.UpdateChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PlayStoreUpdaterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
    private val fake = FakeAppUpdateManager(activity)

    /**
     * The field is found by name, so renaming appUpdateManager in PlayStoreUpdater breaks every
     * test that passes a manager.
     */
    private fun updater(manager: AppUpdateManager? = null) = PlayStoreUpdater(activity).also { updater ->
        if (manager != null) PlayStoreUpdater::class.java.getDeclaredField("appUpdateManager")
            .apply { isAccessible = true }.set(updater, manager)
    }

    /** Runs [block] to its end: Play answers on the main looper, so that looper is idled. */
    private fun <T> await(block: suspend () -> T): T {
        var result: Result<T>? = null
        // UNDISPATCHED with Unconfined runs the block on this thread until it first suspends, and
        // it resumes on whatever thread resumes it, here the main looper.
        CoroutineScope(Dispatchers.Unconfined).launch(start = CoroutineStart.UNDISPATCHED) {
            // runCatching keeps a failure so that getOrThrow rethrows it in the test; if the block
            // is still suspended after idling, result stays null and the !! throws.
            result = runCatching { block() }
        }
        idle()
        return result!!.getOrThrow()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The user takes the update the started flow offers, and its download finishes. */
    private fun downloadUpdate() {
        // The calls follow the flexible flow in order: the user accepts, the download starts, then
        // it completes.
        fake.userAcceptsUpdate()
        fake.downloadStarts()
        fake.downloadCompletes()
        idle()
    }

    /**
     * A dialog that has been dismissed counts as no prompt.
     */
    private fun restartPrompt(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /**
     * Records Play as the installing package, with no initiating package.
     */
    private fun installFromPlay() =
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, null, InstallSourceHelper.PLAY_STORE_PACKAGE)

    @Test
    fun withoutThePlayStoreACheckOpensTheStoreListing() {
        // With no fake injected, the test expects the updater to report OPENED_STORE and launch a
        // market: link aimed at the Play package.
        assertEquals(PlayCheckResult.OPENED_STORE, await { updater().checkAndStart() })
        val store = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.misavel.stealthbrowse", store.dataString)
        assertEquals(InstallSourceHelper.PLAY_STORE_PACKAGE, store.`package`)
        assertFalse(await { PlayStoreUpdater.isUpdateAvailable(activity) })
    }

    @Test
    fun openPlayStoreListingFallsBackToTheWebListing() {
        // With activity checking on, an intent that nothing resolves fails; only the https filter
        // registered for the browser resolves, so the market: link fails and the web listing is
        // opened.
        shadowOf(activity.application).checkActivities(true)
        val browser = ComponentName("org.example.web", "org.example.web.Main")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        PlayStoreUpdater.openPlayStoreListing(activity)
        assertEquals(
            "https://play.google.com/store/apps/details?id=com.misavel.stealthbrowse",
            shadowOf(activity).nextStartedActivity.dataString
        )
    }

    @Test
    fun upToDateShowsNothingAndRecordsNoUpdate() {
        assertEquals(PlayCheckResult.UP_TO_DATE, await { updater(fake).checkAndStart() })
        // The default is true, so false here means the updater wrote false.
        assertFalse(prefs.getBoolean(UpdateChecker.PREF_PLAY_UPDATE_AVAILABLE, true))
        assertFalse(fake.isConfirmationDialogVisible || fake.isImmediateFlowVisible)
    }

    @Test
    fun anAvailableUpdateStartsAFlexibleFlowAndAFinishedDownloadPromptsARestart() {
        // The fake offers an update with version code 2.
        fake.setUpdateAvailable(2)
        val updater = updater(fake)
        assertEquals(PlayCheckResult.STARTED, await { updater.checkAndStart() })
        assertTrue(prefs.getBoolean(UpdateChecker.PREF_PLAY_UPDATE_AVAILABLE, false))
        // The confirmation dialog, rather than the immediate-flow screen, shows that a flexible
        // flow was started.
        assertTrue(fake.isConfirmationDialogVisible)

        downloadUpdate()
        val prompt = restartPrompt()!!
        assertEquals("Update downloaded", shadowOf(prompt).title)
        // The positive button starts the install, which the fake shows as its install splash
        // screen.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(prompt.isShowing)
        assertTrue(fake.isInstallSplashScreenVisible)
    }

    @Test
    fun afterDetachADownloadIsPromptedOnResumeOnlyForAPlayInstall() {
        fake.setUpdateAvailable(2)
        val updater = updater(fake)
        await { updater.checkAndStart() }
        updater.detach()
        downloadUpdate()
        // The download has finished, but there is no prompt yet because no install source has been
        // set.
        updater.onResume()
        idle()
        assertNull(restartPrompt())

        installFromPlay()
        updater.onResume()
        idle()
        val prompt = restartPrompt()!!
        // The negative button closes the prompt without installing.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(prompt.isShowing)
        assertFalse(fake.isInstallSplashScreenVisible)
    }

    @Test
    fun installSourceIsPlayOnlyWhenPlayInstalledOrStartedTheInstall() {
        // Robolectric sets no install source by default, so this is not a Play install.
        assertFalse(InstallSourceHelper.isInstalledFromPlayStore(activity))
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, "com.other.store", "com.other.store")
        assertEquals("com.other.store", InstallSourceHelper.resolveInstallerPackage(activity))
        assertFalse(InstallSourceHelper.isInstalledFromPlayStore(activity))
        // Play as the initiating package alone is enough for the install to count as a Play
        // install.
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, InstallSourceHelper.PLAY_STORE_PACKAGE, null)
        assertTrue(InstallSourceHelper.isInstalledFromPlayStore(activity))
        installFromPlay()
        assertTrue(InstallSourceHelper.isInstalledFromPlayStore(activity))
    }
}

/*
 * Checks the script ConvenienceAutomation evaluates on a page: the flag values it carries under
 * default settings, that the master switch suppresses it, and how a sign-in URL changes those
 * values.
 */
package com.misavel.stealthbrowse.automation

import androidx.preference.PreferenceManager
import com.misavel.stealthbrowse.RecordingWebView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConvenienceAutomationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val webView = RecordingWebView(context)

    private fun inject(url: String?): String? {
        ConvenienceAutomation(context).injectConvenienceFeatures(webView, url)
        // Returns null when no script or more than one was evaluated, so callers also prove that
        // exactly one was.
        return webView.scripts.singleOrNull()
    }

    @Test
    fun defaultSettingsBuildOneScript() {
        // Example: a fresh preference store gives these seven flag values.
        val script = inject("https://example.com/")!!
        listOf(
            "autoDismissCookieBanners: true", "autoSkipVideoAds: true", "blockAppInstallPrompts: true",
            "autoDarkMode: false", "autoTranslate: false", "smartFormFill: true", "passwordGenerator: true"
        ).forEach { assertTrue(it, script.contains(it)) }
    }

    @Test
    fun masterSwitchOffEvaluatesNothing() {
        prefs.edit().putBoolean("convenience_automation_enabled", false).commit()
        inject("https://example.com/")
        assertTrue(webView.scripts.isEmpty())
    }

    @Test
    fun appPromptBlockingIsOffWhereProtectionsRelaxAndAutoDarkStaysOff() {
        prefs.edit().putBoolean("auto_dark_mode", true).putBoolean("auto_translate", true).commit()
        // This OAuth URL on accounts.google.com makes protections relax, so app-prompt blocking is
        // off here. Auto dark mode stays off although its preference is on, while auto-translate
        // follows its preference.
        val script = inject("https://accounts.google.com/o/oauth2/auth?state=1")!!
        assertTrue(script.contains("blockAppInstallPrompts: false"))
        assertTrue(script.contains("autoDarkMode: false"))
        assertTrue(script.contains("autoTranslate: true"))
    }
}

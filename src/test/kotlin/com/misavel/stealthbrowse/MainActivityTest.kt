/*
 * Drives MainActivity under Robolectric and checks its wiring through the shadow WebView: which
 * URL it loaded, that the bridge is registered, and how BrowserClient answers navigations and page
 * finishes. The second test launches through the social launcher to show that the plugin setting
 * decides between about:blank and the bundled page.
 */
package com.misavel.stealthbrowse

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import com.misavel.stealthbrowse.plugins.StealthSocialPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setContentView(webView) makes the WebView the only child of the content frame.
     */
    private fun webViewOf(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    @Test
    fun loadsItsLinkAndRoutesNavigationThroughTheBrowserParts() {
        // Makes a startActivity that no installed activity matches fail as it would on a device,
        // which the navigator has to cope with.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val link = "https://example.com/page"
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            .setup().get()
        val webView = webViewOf(activity)
        val shadow = shadowOf(webView)
        assertEquals(link, shadow.lastLoadedUrl)
        assertNotNull(shadow.getJavascriptInterface(MainActivity.BRIDGE_NAME))
        val client = shadow.webViewClient

        assertTrue(client.shouldOverrideUrlLoading(webView, webRequest("tel:5550100")))
        // A consumed link loads nothing, so the last load is still the original page.
        assertEquals(link, shadow.lastLoadedUrl)

        val intentUrl = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end"
        assertTrue(client.shouldOverrideUrlLoading(webView, webRequest(intentUrl)))
        // No scanner app is installed, so BrowserClient loads the decoded browser_fallback_url
        // itself.
        assertEquals("https://example.org/scan", shadow.lastLoadedUrl)

        client.onPageFinished(webView, link)
        assertTrue(shadow.lastEvaluatedJavascript.contains("window.StealthConvenience = convenience"))
    }

    @Test
    fun theSocialLauncherOpensTheSocialPageOnlyWhileItsPluginIsOn() {
        val launch = Intent(Intent.ACTION_MAIN)
            .setComponent(ComponentName("com.misavel.stealthbrowse", StealthSocialPlugin.LAUNCHER_CLASS))
        val off = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("about:blank", shadowOf(webViewOf(off)).lastLoadedUrl)

        // The setting persists, so the second activity built from the same intent sees it.
        StealthSocialPlugin(off).setEnabled(true)
        val on = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        assertEquals("stealth://social", shadowOf(webViewOf(on)).lastLoadDataWithBaseURL.historyUrl)
    }
}

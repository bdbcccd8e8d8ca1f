/*
 * Covers both built-in plugins through their preferences and helpers. It checks how their enabled
 * state is stored, read and mirrored in PluginManager, and the social plugin's session bridge. It
 * also covers the URL and host rules, the bundled page, the local asset server and the launcher
 * icon. Each test works on the default preferences of the Robolectric application.
 */
package com.misavel.stealthbrowse.plugins

import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Color
import androidx.preference.PreferenceManager
import com.misavel.stealthbrowse.RecordingWebView
import com.misavel.stealthbrowse.webRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    @Test
    fun setEnabledKeepsTheRegisteredPluginInStep() {
        val manager = PluginManager.getInstance(context)
        val youtube = manager.getPlugin(YouTubeAdBlockPlugin.PLUGIN_ID)!!
        val social = manager.getPlugin(StealthSocialPlugin.PLUGIN_ID)!!
        assertEquals(YouTubeAdBlockPlugin.PLUGIN_NAME, youtube.manifest.name)

        // setEnabled on a fresh plugin object updates the Plugin instances the manager has already
        // handed out.
        StealthSocialPlugin(context).setEnabled(true)
        assertTrue(social.isEnabled)
        YouTubeAdBlockPlugin(context).setEnabled(false)
        assertFalse(youtube.isEnabled)
        YouTubeAdBlockPlugin(context).setEnabled(true)
        assertTrue(manager.getPlugin(YouTubeAdBlockPlugin.PLUGIN_ID)!!.isEnabled)
    }

    @Test
    fun youTubePluginReadsManagerThenPluginThenLegacyKeyElseOn() {
        val plugin = YouTubeAdBlockPlugin(context)
        // Precedence, step by step: the default is on; the legacy key set off turns it off; the
        // plugin key set on overrides the legacy key; the manager key set off overrides both.
        assertTrue(plugin.isEnabled)
        prefs.edit().putBoolean("antisponsor_adblock_enabled", false).commit()
        assertFalse(plugin.isEnabled)
        prefs.edit().putBoolean("plugin_youtube_adblock_enabled", true).commit()
        assertTrue(plugin.isEnabled)
        prefs.edit().putBoolean("plugin_enabled_youtube_adblock", false).commit()
        assertFalse(YouTubeAdBlockPlugin.isEnabled(context))
    }

    @Test
    fun shortsAutoNextIsOnByDefaultAndStoredApartFromTheSwitch() {
        val plugin = YouTubeAdBlockPlugin(context)
        assertTrue(YouTubeAdBlockPlugin.isShortsAutoNextEnabled(context))
        // The Shorts auto-next flag has its own key, so switching the plugin on afterwards leaves
        // that flag off.
        plugin.setShortsAutoNextEnabled(false)
        plugin.setEnabled(true)
        assertFalse(plugin.isShortsAutoNextEnabled)
        assertTrue(plugin.isEnabled)
    }

    @Test
    fun socialPluginIsOffByDefaultAndTheManagerKeyWins() {
        assertFalse(StealthSocialPlugin.isEnabled(context))
        StealthSocialPlugin(context).setEnabled(true)
        assertTrue(StealthSocialPlugin.isEnabled(context))
        // Writing the manager key directly overrides the earlier setEnabled(true).
        prefs.edit().putBoolean("plugin_enabled_social", false).commit()
        assertFalse(StealthSocialPlugin(context).isEnabled)
    }

    @Test
    fun nativeBridgeServesOnlyAValidSavedSession() {
        val bridge = StealthSocialPlugin.NativeBridge(context)
        val key = "stealthSocialSession"
        // Answers are JSON with a found flag and, when found, the parsed value.
        assertFalse(JSONObject(bridge.powerupDataGet(key)).getBoolean("found"))
        bridge.powerupDataSet(key, """{"user":"ada"}""")
        val answer = JSONObject(bridge.powerupDataGet(key))
        assertTrue(answer.getBoolean("found"))
        assertEquals("ada", answer.getJSONObject("value").getString("user"))
        // Another key is not found, and writing under it leaves the saved session untouched.
        assertFalse(JSONObject(bridge.powerupDataGet("other")).getBoolean("found"))
        bridge.powerupDataSet("other", """{"user":"bob"}""")
        assertEquals("ada", JSONObject(bridge.powerupDataGet(key)).getJSONObject("value").getString("user"))
        // Storing text that is not JSON makes the session read as not found.
        bridge.powerupDataSet(key, "not json")
        assertFalse(JSONObject(bridge.powerupDataGet(key)).getBoolean("found"))
    }

    @Test
    fun socialUrlAndHostRules() {
        assertTrue(StealthSocialPlugin.isSocialUrl(" Stealth://Social/feed"))
        assertTrue(StealthSocialPlugin.isSocialUrl("https://hub.socialsite.example/stealth-social/index"))
        assertFalse(StealthSocialPlugin.isSocialUrl("https://hub.socialsite.example/api/feed"))
        assertFalse(StealthSocialPlugin.isSocialUrl(null))
        assertTrue(StealthSocialPlugin.isSocialHost("Files.Catbox.Moe"))
        // Hosts match exactly or as subdomains, ignoring case; a hyphenated lookalike does not
        // match.
        assertFalse(StealthSocialPlugin.isSocialHost("evil-catbox.moe"))
        assertTrue(StealthSocialPlugin.isSocialNetworkUrl("https://i.pixi.mg/a.png"))
        // The domain must end the host, and text that does not parse as a URL is rejected.
        assertFalse(StealthSocialPlugin.isSocialNetworkUrl("https://pixi.mg.example.com/"))
        assertFalse(StealthSocialPlugin.isSocialNetworkUrl("not a url"))
    }

    @Test
    fun loadIntoLoadsTheBundledPageUnderItsDocumentBase() {
        val webView = RecordingWebView(context)
        StealthSocialPlugin.loadInto(webView, context)
        val load = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("https://hub.socialsite.example/stealth-social/", load.baseUrl)
        assertEquals("stealth://social", load.historyUrl)
        assertTrue(load.data.contains("<title>Stealth Social</title>"))
        assertTrue(load.data.contains("powerupDataGet('stealthSocialSession')"))
    }

    @Test
    fun serveLocalAssetAnswersBundledFilesAnd404sMissingOnes() {
        // The query string is ignored, and another socialsite.example subdomain is served as well.
        val page = StealthSocialPlugin.serveLocalAsset(
            context, webRequest("https://panel.socialsite.example/stealth-social/social.html?v=2")
        )!!
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.bufferedReader().readText().contains("Stealth Social"))

        val missing = StealthSocialPlugin.serveLocalAsset(
            context, webRequest("https://hub.socialsite.example/stealth-social/missing.css")
        )!!
        // A path under the served folder with no bundled file gets a 404 with an open CORS header,
        // rather than a network fetch.
        assertEquals(404, missing.statusCode)
        assertEquals("*", missing.responseHeaders["Access-Control-Allow-Origin"])
    }

    @Test
    fun serveLocalAssetLeavesOtherRequestsToTheNetwork() {
        // Each of these returns null and goes to the network: a non-social host, a path outside
        // stealth-social, a POST, a path containing .., and the bare folder.
        listOf(
            webRequest("https://catbox.moe/stealth-social/social.html"),
            webRequest("https://hub.socialsite.example/other/social.html"),
            webRequest("https://hub.socialsite.example/stealth-social/social.html", method = "POST"),
            webRequest("https://hub.socialsite.example/stealth-social/../secret.txt"),
            webRequest("https://hub.socialsite.example/stealth-social/")
        ).forEach { assertNull(it.url.toString(), StealthSocialPlugin.serveLocalAsset(context, it)) }
    }

    @Test
    fun launcherIconAndIconBitmap() {
        val component = ComponentName(context.packageName, StealthSocialPlugin.LAUNCHER_CLASS)
        // The launcher alias starts out disabled, and enableLauncherIcon switches it on
        // explicitly.
        assertFalse(context.packageManager.getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS).enabled)
        StealthSocialPlugin.enableLauncherIcon(context)
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            context.packageManager.getComponentEnabledSetting(component)
        )

        val icon = StealthSocialPlugin.iconBitmap(context)!!
        assertEquals(192, icon.width)
        // The icon is 192 pixels wide, and its centre pixel, at 96,96, has the fixed colour.
        assertEquals(Color.rgb(0x3F, 0x51, 0xB5), icon.getPixel(96, 96))
    }
}

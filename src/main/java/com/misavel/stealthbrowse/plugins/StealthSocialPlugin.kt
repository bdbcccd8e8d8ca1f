package com.misavel.stealthbrowse.plugins

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.preference.PreferenceManager

import com.misavel.stealthbrowse.R

import org.json.JSONObject

import java.io.ByteArrayInputStream

/**
 * Stealth Social built-in plugin.
 *
 * The social page is bundled into the APK (assets/social/) and served from a
 * virtual https origin under /stealth-social/ via [serveLocalAsset]; other
 * requests still go to the network.
 */
class StealthSocialPlugin(private val context: Context) {

    /**
     * Default shared preferences, so NativeBridge reads and writes the same store as these
     * toggles.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * The manager key takes precedence over the plugin's own key. Both are false when unset, and
     * the plugin stays off until one of them is written.
     */
    val isEnabled: Boolean
        get() {
            if (prefs.contains(PREF_ENABLED_MANAGER)) return prefs.getBoolean(PREF_ENABLED_MANAGER, false)
            if (prefs.contains(PREF_ENABLED)) return prefs.getBoolean(PREF_ENABLED, false)
            // Off by default.
            return false
        }

    fun setEnabled(enabled: Boolean) {
        // Both keys are written so that either lookup in isEnabled gives the same answer.
        prefs.edit()
            .putBoolean(PREF_ENABLED_MANAGER, enabled)
            .putBoolean(PREF_ENABLED, enabled)
            .apply()
        // Keeps the registered plugin's state in step with the prefs. Nothing happens if the
        // manager has no plugin under PLUGIN_ID.
        PluginManager.getInstance(context).getPlugin(PLUGIN_ID)?.setEnabled(enabled)
    }

    fun getPluginInfo(): Plugin {
        val manifest = PluginManifest(
            manifestId = PLUGIN_ID,
            name = PLUGIN_NAME,
            version = PLUGIN_VERSION,
            description = PLUGIN_DESCRIPTION,
            author = PLUGIN_AUTHOR,
            authorUrl = "https://vendor.example",
            repoUrl = "https://browser-home.example",
            compatibility = null,
            permissions = listOf(
                PluginManifest.PluginPermission.TABS,
                PluginManifest.PluginPermission.STORAGE
            ),
            supportedUrlPatterns = emptyList(),
            configScreen = null,
            hooks = null,
            assets = mapOf("48" to "ic_stealth_social"),
            apiVersion = API_VERSION,
            toolbarAction = PluginManifest.ToolbarAction(
                id = "social", label = PLUGIN_NAME, icon = "ic_stealth_social",
                openInNewTab = true, type = PluginManifest.ToolbarActionType.SCRIPT
            )
        )
        return Plugin(
            manifest = manifest,
            directory = "built-in",
            isEnabled = isEnabled,
            icon = getPluginIcon()
        )
    }

    private fun getPluginIcon(): Bitmap? = iconBitmap(context, 96)

    /** JavaScript bridge that lets the social page read and store its session. */
    class NativeBridge(context: Context) {
        private val appContext = context.applicationContext
        private val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)

        @JavascriptInterface
        fun powerupDataGet(key: String): String {
            // Only the session key is served. Any other key reads as not found.
            return if (key != "stealthSocialSession") {
                JSONObject().put("found", false).toString()
            } else {
                val saved = prefs.getString(PREF_SESSION, null)
                // A blank or unparsable saved value also reads as not found, so the page never
                // gets an exception across the bridge.
                if (saved.isNullOrBlank()) JSONObject().put("found", false).toString()
                else runCatching { JSONObject().put("found", true).put("value", JSONObject(saved)) }
                    .getOrElse { JSONObject().put("found", false) }.toString()
            }
        }

        @JavascriptInterface
        fun powerupDataSet(key: String, json: String) {
            // The string is stored as given, without validation. Invalid JSON only shows up on the
            // next get, as not found. Other keys are ignored.
            if (key == "stealthSocialSession") prefs.edit().putString(PREF_SESSION, json).apply()
        }
    }

    companion object {
        const val PLUGIN_ID = "social"
        const val PLUGIN_NAME = "Stealth Social"
        const val PLUGIN_VERSION = "1.05"
        const val API_VERSION = 2
        const val PLUGIN_AUTHOR = "Example Labs"
        const val PLUGIN_DESCRIPTION =
            "The social network that only lives in Stealth Browse. Post, blog, and " +
                "message other people here, then sign in on any device to pick it back up."

        const val PAGE_URL = "stealth://social"
        const val PAGE_TITLE = "Stealth Social"
        /** Launcher component that puts Stealth Social in the app drawer. */
        const val LAUNCHER_CLASS = "com.misavel.stealthbrowse.StealthSocialLauncher"

        private const val PREF_ENABLED = "plugin_social_enabled"
        private const val PREF_ENABLED_MANAGER = "plugin_enabled_social"
        private const val PREF_SESSION = "plugin_social_session"

        /** Hosts whose traffic belongs to the Stealth Social site. */
        private val SOCIAL_HOSTS = setOf(
            "hub.socialsite.example",
            "panel.socialsite.example",
            "catbox.moe",
            "files.catbox.moe",
            "pixi.mg",
            "i.pixi.mg"
        )

        /** Base URL the bundled social page is loaded under. */
        private const val DOCUMENT_BASE = "https://hub.socialsite.example/stealth-social/"

        /** Where the bundled social page lives inside assets/. */
        private const val ASSET_ROOT = "social"
        private const val ASSET_PREFIX = "/stealth-social/"

        fun isEnabled(context: Context): Boolean {
            return StealthSocialPlugin(context.applicationContext).isEnabled
        }

        /** True when the address refers to the Stealth Social page itself. */
        fun isSocialUrl(url: String?): Boolean {
            if (url.isNullOrBlank()) return false
            val u = url.trim().lowercase()
            return u.startsWith(PAGE_URL) ||
                u.startsWith("stealth://stealth-social") ||
                u.startsWith("stealth://stealthsocial") ||
                u.startsWith(DOCUMENT_BASE) ||
                u.startsWith("file:///android_asset/$ASSET_ROOT/")
        }

        /**
         * True for any host whose traffic is part of the Stealth Social site.
         * Exact matching only, so hosts that merely end with one of these names
         * don't count.
         */
        fun isSocialHost(host: String?): Boolean {
            if (host.isNullOrBlank()) return false
            return host.lowercase() in SOCIAL_HOSTS
        }

        /** True for the social page itself or any URL on a social host. */
        fun isSocialNetworkUrl(url: String?): Boolean {
            if (url.isNullOrBlank()) return false
            if (isSocialUrl(url)) return true
            // An address that fails to parse, or has no host, counts as not social.
            return isSocialHost(runCatching { Uri.parse(url).host }.getOrNull())
        }

        /**
         * Serves the bundled social assets for GET/HEAD requests under
         * /stealth-social/ on the social hosts. Returning null lets the request
         * proceed normally.
         */
        fun serveLocalAsset(
            context: Context,
            request: WebResourceRequest
        ): WebResourceResponse? {
            val uri = request.url ?: return null
            val host = uri.host?.lowercase() ?: return null
            // Only these two hosts are served locally. The other social hosts always go to the
            // network.
            if (host != "hub.socialsite.example" && host != "panel.socialsite.example") return null

            val path = uri.path ?: return null
            // Only ever handle the social surface.
            if (!path.startsWith(ASSET_PREFIX)) return null
            // API routes are never bundled assets.
            if (path.startsWith("/api/")) return null
            // A missing method is treated as GET.
            val method = request.method?.uppercase() ?: "GET"
            if (method != "GET" && method != "HEAD") return null

            // "/stealth-social//css/app.css" becomes "css/app.css", which is opened as asset
            // "social/css/app.css". uri.path excludes the query string, so "?v=2" never reaches
            // the asset name.
            val within = path.removePrefix(ASSET_PREFIX).trimStart('/')
            // Reject traversal and anything that isn't a plain bundled file.
            if (within.isEmpty() || within.contains("..")) return null

            val assetPath = "$ASSET_ROOT/$within"
            return try {
                val stream = context.assets.open(assetPath)
                WebResourceResponse(mimeTypeFor(within), "utf-8", stream)
            } catch (_: Exception) {
                // A missing bundled file gets a local 404 with an empty body, not a network fetch.
                // The wildcard CORS header lets cross-origin page scripts read the failure.
                WebResourceResponse(
                    "text/plain", "utf-8", 404, "Not Found",
                    mapOf("Access-Control-Allow-Origin" to "*"),
                    ByteArrayInputStream(ByteArray(0))
                )
            }
        }

        /**
         * Loads the whole Stealth Social page into [webView] as real HTML under
         * [DOCUMENT_BASE].
         */
        fun loadInto(webView: WebView, context: Context) {
            val html = try {
                // If social.html can't be read, the WebView is left untouched.
                context.assets.open("$ASSET_ROOT/social.html").bufferedReader().use { it.readText() }
            } catch (_: Exception) {
                return
            }
            // Both flags are cleared so the page can still load remote images and requests.
            webView.settings.blockNetworkImage = false
            webView.settings.blockNetworkLoads = false
            // Relative URLs resolve against DOCUMENT_BASE, so bundled files are requested there
            // and answered by serveLocalAsset. PAGE_URL is used as the history URL.
            webView.loadDataWithBaseURL(
                DOCUMENT_BASE,
                html,
                "text/html",
                "UTF-8",
                PAGE_URL
            )
        }

        private fun mimeTypeFor(path: String): String {
            val lower = path.lowercase()
            // Matching is by suffix on the lowercased name. Unknown extensions are served as
            // binary.
            return when {
                lower.endsWith(".css") -> "text/css"
                lower.endsWith(".js") -> "application/javascript"
                lower.endsWith(".png") -> "image/png"
                lower.endsWith(".jpg") || lower.endsWith(".jpeg") -> "image/jpeg"
                lower.endsWith(".gif") -> "image/gif"
                lower.endsWith(".webp") -> "image/webp"
                lower.endsWith(".svg") -> "image/svg+xml"
                lower.endsWith(".html") || lower.endsWith(".htm") -> "text/html"
                lower.endsWith(".json") -> "application/json"
                lower.endsWith(".woff2") -> "font/woff2"
                lower.endsWith(".woff") -> "font/woff"
                lower.endsWith(".ttf") -> "font/ttf"
                else -> "application/octet-stream"
            }
        }

        /** Renders the Stealth Social icon at [sizePx], or null if it can't be loaded. */
        fun iconBitmap(context: Context, sizePx: Int = 192): Bitmap? {
            return try {
                // Renders a square bitmap. A missing drawable or failed render gives null.
                ContextCompat.getDrawable(context, R.drawable.ic_stealth_social)?.toBitmap(sizePx, sizePx)
            } catch (_: Exception) {
                null
            }
        }

        /** Enables the launcher component so Stealth Social shows up in the app drawer. */
        fun enableLauncherIcon(context: Context) {
            try {
                val cn = ComponentName(context.packageName, LAUNCHER_CLASS)
                val pm = context.packageManager
                // DONT_KILL_APP keeps the running process alive when the component state changes.
                // Any failure is silently ignored.
                pm.setComponentEnabledSetting(
                    cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            } catch (_: Exception) {
            }
        }
    }
}

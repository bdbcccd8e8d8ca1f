/*
 * Keeps this plugin's on/off state and its Shorts auto-advance switch in the default shared
 * preferences, and builds the Plugin record from them. The on/off state has two current keys,
 * always written together, plus an older key that is only read. setEnabled writes the preferences
 * first and then pushes the same value to the PluginManager's registered copy. The companion
 * helpers build a new instance on the application context, so callers can read settings without
 * keeping one.
 */
package com.misavel.stealthbrowse.plugins

import android.content.Context
import android.graphics.Bitmap

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.preference.PreferenceManager

import com.misavel.stealthbrowse.R

/**
 * Block YouTube and YT Music Ads
 *
 * Built-in plugin that blocks pre-roll, mid-roll, and Shorts ads on YouTube and
 * YouTube Music. On by default. A second toggle (default on) controls whether
 * Shorts auto-advance.
 */
class YouTubeAdBlockPlugin(private val context: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    val isEnabled: Boolean
        get() {
            // The manager key wins, then the plugin key, then the legacy key. Each is read only
            // after contains() succeeds, so the true defaults here are never used. Example: with
            // no manager key, the plugin key false and the legacy key true, the result is false.
            if (prefs.contains(PREF_ENABLED_MANAGER)) return prefs.getBoolean(PREF_ENABLED_MANAGER, true)
            if (prefs.contains(PREF_ENABLED)) return prefs.getBoolean(PREF_ENABLED, true)
            if (prefs.contains(PREF_LEGACY_ANTISPONSOR)) return prefs.getBoolean(PREF_LEGACY_ANTISPONSOR, true)
            // On by default.
            return true
        }

    /**
     * Writes both current keys so both read paths agree. Once the manager key exists, the legacy
     * key is never consulted again.
     */
    fun setEnabled(enabled: Boolean) {
        prefs.edit()
            .putBoolean(PREF_ENABLED_MANAGER, enabled)
            .putBoolean(PREF_ENABLED, enabled)
            .apply()
        // If no plugin is registered under PLUGIN_ID, the safe call skips this step and only the
        // preferences change.
        PluginManager.getInstance(context).getPlugin(PLUGIN_ID)?.setEnabled(enabled)
    }

    /** Whether Shorts auto-advance to the next one (default on). */
    val isShortsAutoNextEnabled: Boolean
        get() = prefs.getBoolean(PREF_SHORTS_AUTONEXT, true)

    /**
     * Independent of isEnabled and not forwarded to PluginManager.
     */
    fun setShortsAutoNextEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(PREF_SHORTS_AUTONEXT, enabled).apply()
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
                PluginManifest.PluginPermission.WEB_REQUEST,
                PluginManifest.PluginPermission.WEB_REQUEST_BLOCKING
            ),
            supportedUrlPatterns = emptyList(),
            configScreen = null,
            hooks = null,
            assets = mapOf("48" to "ic_youtube_adblock"),
            apiVersion = API_VERSION,
            toolbarAction = null
        )
        // isEnabled is read once here, so the returned Plugin is a snapshot and does not follow
        // later toggles.
        return Plugin(
            manifest = manifest,
            directory = "built-in",
            isEnabled = isEnabled,
            icon = getPluginIcon()
        )
    }

    private fun getPluginIcon(): Bitmap? {
        return try {
            // Any failure while loading or rendering the drawable yields a null icon instead of an
            // exception.
            ContextCompat.getDrawable(context, R.drawable.ic_youtube_adblock)?.toBitmap(96, 96)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        const val PLUGIN_ID = "youtube_adblock"
        const val PLUGIN_NAME = "Block YouTube and YT Music Ads"
        const val PLUGIN_VERSION = "1.0"
        const val API_VERSION = 2
        const val PLUGIN_AUTHOR = "Example Labs"
        const val PLUGIN_DESCRIPTION =
            "Blocks pre-roll, mid-roll, and Shorts ads on YouTube and YouTube Music."

        private const val PREF_ENABLED = "plugin_youtube_adblock_enabled"
        private const val PREF_ENABLED_MANAGER = "plugin_enabled_youtube_adblock"
        private const val PREF_SHORTS_AUTONEXT = "plugin_youtube_adblock_shorts_autonext"
        // Older setting, read only when neither plugin pref is set.
        private const val PREF_LEGACY_ANTISPONSOR = "antisponsor_adblock_enabled"

        /** Whether the plugin is enabled. */
        fun isEnabled(context: Context): Boolean =
            YouTubeAdBlockPlugin(context.applicationContext).isEnabled

        /**
         * Reads the preference fresh on every call through a new instance.
         */
        fun isShortsAutoNextEnabled(context: Context): Boolean =
            YouTubeAdBlockPlugin(context.applicationContext).isShortsAutoNextEnabled
    }
}

/*
 * Builds the two built-in plugins once per process, keyed by manifest id, and hands out that same
 * registry through a double-checked, volatile singleton.
 */
package com.misavel.stealthbrowse.plugins

import android.content.Context

/** The process's plugin registry, holding the built-in plugins. */
class PluginManager private constructor(context: Context) {

    private val plugins: Map<String, Plugin> = listOf(
        YouTubeAdBlockPlugin(context).getPluginInfo(),
        StealthSocialPlugin(context).getPluginInfo()
    ).associateBy { it.manifest.manifestId }

    fun getPlugin(id: String): Plugin? = plugins[id]

    companion object {
        @Volatile
        private var INSTANCE: PluginManager? = null

        fun getInstance(context: Context): PluginManager =
            INSTANCE ?: synchronized(this) {
                // Uses the application context so the singleton does not hold on to an activity.
                INSTANCE ?: PluginManager(context.applicationContext).also { INSTANCE = it }
            }
    }
}

package com.misavel.stealthbrowse.plugins

import android.graphics.Bitmap

/** A registered plugin: its manifest, where it lives, its icon and whether it is on. */
class Plugin(
    val manifest: PluginManifest,
    val directory: String,
    isEnabled: Boolean,
    val icon: Bitmap?
) {
    // Kept in a field: a `var isEnabled` would clash with setEnabled on the JVM.
    private var enabled = isEnabled

    val isEnabled: Boolean
        get() = enabled

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }
}

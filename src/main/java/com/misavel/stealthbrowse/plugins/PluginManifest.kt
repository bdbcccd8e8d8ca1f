/*
 * Holds the plain, immutable description a plugin gives of itself. Because it is a data class, two
 * manifests with equal fields compare equal, and copy() can vary a single field. Permissions and
 * toolbar action kinds come from fixed enums, and SCRIPT is the only action kind.
 */
package com.misavel.stealthbrowse.plugins

/** What a plugin declares about itself. */
data class PluginManifest(
    val manifestId: String,
    val name: String,
    val version: String,
    val description: String,
    val author: String,
    val authorUrl: String?,
    val repoUrl: String?,
    val compatibility: String?,
    val permissions: List<PluginPermission>,
    val supportedUrlPatterns: List<String>,
    val configScreen: String?,
    val hooks: List<String>?,
    /** Icon size to drawable name. */
    val assets: Map<String, String>,
    val apiVersion: Int,
    val toolbarAction: ToolbarAction?
) {
    enum class PluginPermission { TABS, STORAGE, WEB_REQUEST, WEB_REQUEST_BLOCKING }

    enum class ToolbarActionType { SCRIPT }

    data class ToolbarAction(
        val id: String,
        val label: String,
        val icon: String,
        val openInNewTab: Boolean,
        val type: ToolbarActionType
    )
}

package com.misavel.stealthbrowse.browser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import com.google.common.net.InternetDomainName
import java.util.concurrent.ConcurrentHashMap

/**
 * Interprets non-web navigation URLs for the WebView host.
 *
 * Covers intent://, android-app://, market://, https://play.google.com (via the Play Store
 * package) and custom app schemes, and decides when protections must be relaxed because an
 * installed non-browser app claims a web URL.
 */
object ExternalAppNavigator {

    /**
     * LoadInWebView lets the WebView load the URL as given, LoadFallback loads the given http(s)
     * URL instead, and Consumed means the WebView loads nothing.
     */
    sealed class Result {
        object LoadInWebView : Result()
        data class LoadFallback(val url: String) : Result()
        object Consumed : Result()
    }

    data class Policy(
        /** Blocks app-install / Play Store prompts. */
        val blockAppInstallPrompts: Boolean,
        /** Master redirect blocking. */
        val redirectBlockingEnabled: Boolean,
        /** True when navigation results from a user tap on a link. */
        val userInitiated: Boolean,
        /** True when the source page is a known sign-in/OAuth provider. */
        val fromAuthProvider: Boolean,
        /** True when automatic protections/redirect blocking must not fire. */
        val bypassProtections: Boolean
    )

    // ── Scheme classification ────────────────────────────────────────────────────

    private val WEB_SCHEMES = setOf(
        "http", "https", "file", "javascript", "data", "blob", "about",
        "stealth", "content", "ws", "wss"
    )

    /** Schemes always handed to the system and never blocked. */
    private val ESSENTIAL_SCHEMES = setOf(
        "tel", "mailto", "sms", "smsto", "mms", "mmsto", "geo"
    )

    /** App schemes pages may use to auto-launch apps — blocked unless the launch is allowed. */
    private val ABUSABLE_APP_SCHEMES = setOf(
        "whatsapp", "tg", "telegram", "viber", "skype", "facetime",
        "fb", "fb-messenger", "facebook", "snapchat", "line", "kakaotalk",
        "wechat", "weixin", "vnd.youtube", "youtube", "maps", "waze",
        "uber", "lyft", "zoommtg", "zoomus", "slack", "discord",
        "twitter", "instagram", "tiktok", "reddit"
    )

    fun schemeOf(url: String): String? = try {
        Uri.parse(url).scheme?.lowercase()
    } catch (_: Exception) {
        null
    }

    fun isWebUrl(url: String): Boolean = schemeOf(url)?.let { it in WEB_SCHEMES } == true

    fun isOutgoingUrl(url: String): Boolean {
        if (url.isBlank()) return false
        // Play Store https URLs are outgoing even though the scheme is https.
        if (isPlayStoreUrl(url)) return true
        // A URL with no scheme is not outgoing.
        return schemeOf(url)?.let { it !in WEB_SCHEMES } == true
    }

    fun isPlayStoreUrl(url: String): Boolean {
        val lower = url.lowercase()
        // Case-insensitive. An https URL counts only on play.google.com or its subdomains with a
        // path under /store/apps or /apps.
        if (lower.startsWith("market:")) return true
        return try {
            val uri = Uri.parse(url)
            val host = uri.host?.lowercase() ?: return false
            val path = uri.path ?: ""
            (host == "play.google.com" || host.endsWith(".play.google.com")) &&
                (path.startsWith("/store/apps") || path.startsWith("/apps"))
        } catch (_: Exception) {
            false
        }
    }

    // ── OAuth / app-handoff host registry ────────────────────────────────────────

    /** Hosts of known sign-in, OAuth and payment providers (subdomains included). */
    private val AUTH_HOSTS = listOf(
        "accounts.google.com", "accounts.youtube.com", "myaccount.google.com",
        "oauth2.googleapis.com",
        "login.microsoftonline.com", "login.live.com", "login.windows.net",
        "account.microsoft.com",
        "appleid.apple.com", "idmsa.apple.com",
        "www.facebook.com", "m.facebook.com", "facebook.com",
        "api.twitter.com", "twitter.com", "x.com",
        "github.com",
        "www.amazon.com", "amazon.com",
        "www.paypal.com", "paypal.com",
        "okta.com", "auth0.com",
        "discord.com",
        "www.linkedin.com", "linkedin.com",
        "stripe.com", "checkout.stripe.com",
        "oauth.io", "auth.expo.io"
    )

    fun isAuthProviderUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val host = try {
            Uri.parse(url).host?.lowercase()
        } catch (_: Exception) {
            null
        } ?: return false
        return isAuthProviderHost(host)
    }

    fun isAuthProviderHost(host: String): Boolean {
        val h = host.lowercase()
        // The leading dot lets "gist.github.com" match "github.com" and keeps "notgithub.com" from
        // matching.
        if (AUTH_HOSTS.any { h == it || h.endsWith(".$it") }) return true
        // Regional Google / Microsoft auth hosts (accounts.google.co.uk, login.microsoftonline.us…)
        if (h.startsWith("accounts.google.")) return true
        if (h.startsWith("login.microsoftonline.")) return true
        return false
    }

    fun hostOf(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return try {
            Uri.parse(url).host?.lowercase()
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True when the URL hands off to an app:
     *  - `intent://…` / `android-app://…` (always an explicit app-open)
     *  - outgoing custom-scheme URLs that are neither Play Store, essential nor web schemes
     *  - URLs on hosts learned during this session via [rememberHandoffSource]
     */
    fun isAppHandoffUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val scheme = schemeOf(url)
        if (scheme == "intent" || scheme == "android-app") return true
        if (isOutgoingUrl(url) && !isPlayStoreUrl(url) && scheme !in ESSENTIAL_SCHEMES &&
            scheme !in WEB_SCHEMES && scheme != null
        ) return true
        return isLearnedHandoffHost(url)
    }

    // ── Learned handoff hosts ────────────────────────────────────────────────────

    /**
     * Hosts found during this session to be claimed by an installed non-browser app;
     * further navigation on them (or their subdomains) is treated as an app handoff.
     */
    private val learnedHandoffHosts: ConcurrentHashMap.KeySetView<String, Boolean> =
        ConcurrentHashMap.newKeySet()

    fun rememberHandoffSource(url: String?) {
        val host = hostOf(url) ?: return
        // Loopback hosts are never learned.
        if (host.isBlank() || host == "localhost" || host == "127.0.0.1") return
        learnedHandoffHosts.add(host)
        // Also remember the parent domain: the one registered under a public suffix ("shop.co.uk",
        // never "co.uk"), else the last two labels.
        val parts = host.split('.')
        val parent = try {
            InternetDomainName.from(host).topPrivateDomain().toString()
        } catch (_: RuntimeException) {
            if (parts.size >= 2) parts.takeLast(2).joinToString(".") else null
        }
        parent?.let { learnedHandoffHosts.add(it) }
    }

    fun isLearnedHandoffHost(url: String?): Boolean {
        val host = hostOf(url) ?: return false
        if (host in learnedHandoffHosts) return true
        // The leading dot keeps "notexample.com" from matching a learned "example.com".
        return learnedHandoffHosts.any { host == it || host.endsWith(".$it") }
    }

    // ── Installed-app claim check ────────────────────────────────────────────────

    /**
     * True when a non-browser app on this device registers for [url] as an http(s) link,
     * queried via an unpinned ACTION_VIEW probe. An app counts when its resolved filter
     * names the host (or a parent/child of it) or also declares a custom scheme.
     */
    fun isClaimedByExternalApp(context: Context, url: String): Boolean {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return false
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return false
        }
        val host = uri.host?.lowercase() ?: return false
        // No package is set, so every matching handler on the device is listed.
        val probe = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        val resolved = try {
            // GET_RESOLVED_FILTER is what fills match.filter; without it every entry would be
            // skipped at the null-filter check below.
            context.packageManager.queryIntentActivities(probe, PackageManager.GET_RESOLVED_FILTER)
        } catch (_: Exception) {
            emptyList<ResolveInfo>()
        }
        for (match in resolved) {
            val pkg = match.activityInfo?.packageName.orEmpty()
            // Our own app and browsers are skipped because they claim every web URL and would make
            // any link look app-owned.
            if (pkg.isEmpty() || pkg == OUR_PACKAGE) continue
            if (isBrowserPackage(pkg)) continue
            if (match.filter == null) continue
            val claimsHost = (0 until match.filter.countDataAuthorities()).any { i ->
                val registered = match.filter.getDataAuthority(i)?.host?.lowercase() ?: return@any false
                // Matches both ways: URL host "m.shop.com" matches a registered "shop.com", and
                // URL host "shop.com" matches a registered "m.shop.com".
                host == registered || host.endsWith(".$registered") || registered.endsWith(".$host")
            }
            if (claimsHost) return true
            // Handlers that also register a custom scheme count as well.
            val hasCustomScheme = (0 until match.filter.countDataSchemes()).any { i ->
                val s = match.filter.getDataScheme(i)?.lowercase() ?: return@any false
                s !in WEB_SCHEMES && s !in ESSENTIAL_SCHEMES
            }
            if (hasCustomScheme) return true
        }
        return false
    }

    /**
     * True when silently blocking, cancelling, or rewriting this URL could break a
     * sign-in or app handoff.
     */
    fun shouldRelaxProtections(url: String?, context: Context? = null): Boolean {
        // Cheap string checks run before the PackageManager query in isClaimedByExternalApp.
        if (url.isNullOrBlank()) return false
        if (isAppHandoffUrl(url)) return true
        val lower = url.lowercase()
        val authMarkers = listOf(
            "oauth", "openid", "/signin-oidc", "/sso/", "oauth2redirect",
            "oauth-callback", "oauth_callback", "auth/callback"
        )
        // Substring match anywhere, query included, so "?next=/oauth/x" counts.
        if (authMarkers.any { lower.contains(it) }) return true
        if (isAuthProviderUrl(url) && isOAuthCallbackUrl(url)) return true
        // A non-browser app registered for this host: relax and remember the host.
        if (context != null && isClaimedByExternalApp(context, url)) {
            // Recording the host lets later URLs on it pass isAppHandoffUrl without another
            // PackageManager query.
            rememberHandoffSource(url)
            return true
        }
        return false
    }

    fun isOAuthCallbackUrl(url: String): Boolean {
        val lower = url.lowercase()
        val markers = listOf(
            "oauth", "openid", "callback", "redirect_uri", "/signin-oidc", "/sso/",
            "saml", "access_token", "id_token", "auth/callback", "oauth2redirect",
            "oauth-callback", "oauth_callback"
        )
        // Plain substrings, so "callback" anywhere in the URL is enough.
        if (markers.any { lower.contains(it) }) return true
        // The name must follow ?, & or #, so "?code=abc" matches but "?zipcode=1" does not.
        return lower.contains(Regex("[?&#](code|state|id_token|access_token|auth_code|session_state)="))
    }

    // ── Main dispatch ────────────────────────────────────────────────────────────

    fun navigate(context: Context, url: String, policy: Policy): Result {
        // Relative or unparseable URLs have no scheme and stay in the WebView.
        val scheme = schemeOf(url) ?: return Result.LoadInWebView

        // Order matters: intent URIs come first, and Play Store checks come before WEB_SCHEMES
        // because https Play pages would otherwise load in the WebView.
        if (scheme == "intent" || scheme == "android-app") {
            return handleIntentUri(context, url, policy)
        }

        if (isPlayStoreUrl(url)) {
            return handlePlayStore(context, url, policy)
        }

        if (scheme in WEB_SCHEMES) return Result.LoadInWebView

        if (scheme in ESSENTIAL_SCHEMES) {
            // Essential schemes ignore the policy and may open in any app. The result is Consumed
            // even if nothing launched.
            launchView(context, url, requireNonBrowser = false)
            return Result.Consumed
        }

        // Some OAuth pages still emit custom callback schemes — never treat those as blockable apps.
        val allowAppLaunch = policy.bypassProtections ||
            policy.userInitiated ||
            policy.fromAuthProvider ||
            isOAuthCallbackUrl(url) ||
            isLearnedHandoffHost(url)

        // Blocking needs all three: an abusable scheme, no allowance, and at least one blocking
        // flag.
        if (scheme in ABUSABLE_APP_SCHEMES && !allowAppLaunch &&
            (policy.blockAppInstallPrompts || policy.redirectBlockingEnabled)
        ) {
            val https = webFallbackForAppUrl(url)
            return if (https != null) Result.LoadFallback(https) else Result.Consumed
        }

        // Other custom schemes: try an installed non-browser app, then the web fallback;
        // the Play Store is never opened here.
        if (launchView(context, url, requireNonBrowser = true)) return Result.Consumed
        val https = webFallbackForAppUrl(url)
        return if (https != null) Result.LoadFallback(https) else Result.Consumed
    }

    fun webFallbackForAppUrl(url: String): String? {
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return null
        }
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme in WEB_SCHEMES || scheme in ESSENTIAL_SCHEMES) return null

        val host = uri.host ?: ""
        // A host needs a dot and must not start with one, e.g. "a.com" passes and "profile" does
        // not.
        if (!host.contains('.') || host.startsWith(".")) return null

        val path = uri.path ?: ""
        val pathPart = when {
            path.isEmpty() -> "/"
            path.startsWith("/") -> path
            else -> "/$path"
        }
        val query = uri.encodedQuery?.let { if (it.isNotEmpty()) "?$it" else "" } ?: ""
        return "https://$host$pathPart$query"
    }

    // ── Web play store pages ─────────────────────────────────────────────────────

    private fun handlePlayStore(context: Context, url: String, policy: Policy): Result {
        val allowStoreNav = policy.bypassProtections ||
            policy.userInitiated ||
            policy.fromAuthProvider ||
            isOAuthCallbackUrl(url) ||
            isAppHandoffUrl(url)

        // Only blockAppInstallPrompts is checked here; redirectBlockingEnabled plays no part for
        // Play Store URLs.
        if (policy.blockAppInstallPrompts && !allowStoreNav) {
            return Result.Consumed
        }

        if (openPlayStore(context, url)) return Result.Consumed

        val scheme = schemeOf(url)
        // An https Play page that no app opened loads as an ordinary web page.
        if (scheme == "http" || scheme == "https") {
            return Result.LoadInWebView
        }

        toHttpsPlayStoreUrl(url)?.let { return Result.LoadFallback(it) }
        return Result.Consumed
    }

    // ── intent:// / android-app:// ──────────────────────────────────────────────

    private fun handleIntentUri(context: Context, url: String, policy: Policy): Result {
        val intent = parseExternalIntent(url) ?: return Result.Consumed
        // Computed before the intent is modified below.
        val fallback = browserFallbackUrl(intent, url)
        // Kept for the market details link used when no installed app handles the intent.
        val pkg = intent.`package`
        val isStore = isStoreIntent(intent, url, fallback)

        val allowStoreNav = policy.bypassProtections ||
            policy.userInitiated ||
            policy.fromAuthProvider ||
            isOAuthCallbackUrl(url) ||
            isOAuthCallbackUrl(intent.dataString ?: "") ||
            isLearnedHandoffHost(url) ||
            isLearnedHandoffHost(intent.dataString)

        if (isStore && policy.blockAppInstallPrompts && !allowStoreNav) {
            return fallbackResult(fallback)
        }

        // Together with the check above, a store intent is refused under either flag unless
        // allowStoreNav holds. Only an http(s) fallback gets loaded.
        if (!allowStoreNav && policy.redirectBlockingEnabled && isStore) {
            return fallbackResult(fallback)
        }

        // Try to open in an installed app via BROWSABLE, then plain VIEW.
        intent.addCategory(Intent.CATEGORY_BROWSABLE)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Clearing component and selector makes the intent resolve by action, category, data and
        // package, not by an explicit target taken from the URI.
        intent.component = null
        intent.selector = null

        // Browsers are rejected here so the intent is not just reopened as a web page in another
        // browser.
        if (startActivitySafely(context, intent, allowBrowserFallback = false)) {
            return Result.Consumed
        }

        intent.removeCategory(Intent.CATEGORY_BROWSABLE)
        if (startActivitySafely(context, intent, allowBrowserFallback = false)) {
            return Result.Consumed
        }

        if (!pkg.isNullOrEmpty() && (allowStoreNav || !policy.blockAppInstallPrompts)) {
            if (openPlayStore(context, "market://details?id=$pkg")) return Result.Consumed
        }

        // Returns Consumed whether or not the store opened.
        if (!fallback.isNullOrEmpty() && isPlayStoreUrl(fallback) && (allowStoreNav || !policy.blockAppInstallPrompts)) {
            openPlayStore(context, fallback)
            return Result.Consumed
        }

        return fallbackResult(fallback)
    }

    /**
     * Non-http(s) fallbacks are dropped rather than loaded.
     */
    private fun fallbackResult(fallback: String?): Result =
        if (!fallback.isNullOrEmpty() && (fallback.startsWith("http://") || fallback.startsWith("https://"))) {
            Result.LoadFallback(fallback)
        } else {
            Result.Consumed
        }

    private fun isStoreIntent(intent: Intent, rawUrl: String, fallback: String?): Boolean {
        val lower = rawUrl.lowercase()
        // Substring match anywhere in the raw URL, extras and fallback included.
        if (lower.contains("market://") || lower.contains("play.google.com")) return true
        if (!fallback.isNullOrEmpty() && isPlayStoreUrl(fallback)) return true
        val pkg = intent.`package` ?: ""
        if (pkg == "com.android.vending") return true
        val data = (intent.dataString ?: "").lowercase()
        return data.startsWith("market:") || isPlayStoreUrl(data)
    }

    private fun parseExternalIntent(url: String): Intent? {
        return try {
            // Accept both intent: and android-app: URIs.
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME or Intent.URI_ANDROID_APP_SCHEME)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Order: the browser_fallback_url extra, then the intent data, then a URL rebuilt from the raw
     * text. Only http(s) values are returned.
     */
    private fun browserFallbackUrl(intent: Intent, rawUrl: String): String? {
        intent.getStringExtra("browser_fallback_url")?.let {
            if (it.startsWith("http://") || it.startsWith("https://")) return it
        }
        intent.data?.toString()?.let {
            if (it.startsWith("http://") || it.startsWith("https://")) return it
        }
        return reconstructHttpFromIntent(rawUrl)
    }

    private fun reconstructHttpFromIntent(rawUrl: String): String? {
        // An android-app:// URI has no web authority to rebuild.
        if (!rawUrl.startsWith("intent://") && !rawUrl.startsWith("INTENT://")) return null
        return try {
            val noScheme = rawUrl.removePrefix("intent://").removePrefix("INTENT://")
            val hashIndex = noScheme.indexOf('#')
            val authority = if (hashIndex >= 0) noScheme.substring(0, hashIndex) else noScheme
            val fragment = if (hashIndex >= 0) noScheme.substring(hashIndex + 1) else ""
            // The "(?:^|;)" anchor matches "scheme=" as a whole key after "Intent;", not as the tail
            // of a longer key.
            val scheme = Regex("(?:^|;)scheme=([^;]+)", RegexOption.IGNORE_CASE).find(fragment)
                ?.groupValues?.getOrNull(1)?.lowercase() ?: "https"
            if (scheme != "http" && scheme != "https") return null
            val candidate = "$scheme://$authority"
            if (candidate.startsWith("http://") || candidate.startsWith("https://")) candidate else null
        } catch (_: Exception) {
            null
        }
    }

    // ── Play Store launching ─────────────────────────────────────────────────────

    /**
     * Open a Play Store URL, trying in order:
     *  1. Original URL pinned to com.android.vending
     *  2. market:details via vending
     *  3. market:details without pinning
     *  4. Original URL without pinning
     */
    fun openPlayStore(context: Context, url: String): Boolean {
        val marketUrl = toMarketUrl(url)
        val attempts = mutableListOf<Intent>()

        // 1) Original Play URL pinned to Play Store app.
        attempts += Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            setPackage("com.android.vending")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // 2) market:// via vending.
        if (marketUrl != url) {
            attempts += Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)).apply {
                setPackage("com.android.vending")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // 3) market:// unpinned (resolves to Play Store if installed).
        attempts += Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // 4) Original URL unpinned.
        attempts += Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Stops at the first launch that succeeds. Browsers are allowed here, so the last attempt
        // may open the page in one.
        return attempts.any { startActivitySafely(context, it, allowBrowserFallback = true) }
    }

    private fun toHttpsPlayStoreUrl(url: String): String? {
        if (!url.startsWith("market:", ignoreCase = true)) return null
        return try {
            val uri = Uri.parse(url)
            // Uses the id parameter, else the last path segment. A present but empty id gives
            // null.
            val pkg = uri.getQueryParameter("id") ?: uri.lastPathSegment ?: return null
            if (pkg.isBlank()) null else "https://play.google.com/store/apps/details?id=${Uri.encode(pkg)}"
        } catch (_: Exception) {
            null
        }
    }

    private fun toMarketUrl(url: String): String {
        if (url.startsWith("market:", ignoreCase = true)) return url
        return try {
            val uri = Uri.parse(url)
            val pkg = uri.getQueryParameter("id") ?: return url
            if (pkg.isBlank()) return url
            val params = buildString {
                append("id=").append(Uri.encode(pkg))
                for (key in uri.queryParameterNames) {
                    if (key == "id") continue
                    val value = uri.getQueryParameter(key) ?: continue
                    append('&').append(Uri.encode(key)).append('=').append(Uri.encode(value))
                }
            }
            "market://details?$params"
        } catch (_: Exception) {
            url
        }
    }

    // ── launching arbitrary schemes ──────────────────────────────────────────────

    private fun launchView(context: Context, url: String, requireNonBrowser: Boolean): Boolean {
        val uri = try {
            Uri.parse(url)
        } catch (_: Exception) {
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // requireNonBrowser is inverted into allowBrowserFallback.
        if (startActivitySafely(context, intent, !requireNonBrowser)) return true
        intent.removeCategory(Intent.CATEGORY_BROWSABLE)
        return startActivitySafely(context, intent, !requireNonBrowser)
    }

    private fun startActivitySafely(
        context: Context,
        intent: Intent,
        allowBrowserFallback: Boolean
    ): Boolean {
        val resolved = try {
            // MATCH_DEFAULT_ONLY looks only at activities declaring CATEGORY_DEFAULT, the ones
            // startActivity would pick.
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
        } catch (_: Exception) {
            null
        }
        // With no resolution the launch is still attempted, and failure shows up as an exception.
        if (resolved != null) {
            val pkg = resolved.activityInfo?.packageName ?: ""
            // Never hands a URL back to this app, whether it is named by the runtime package or by
            // the constant.
            if (pkg == context.packageName || pkg == OUR_PACKAGE) return false
            if (!allowBrowserFallback && isBrowserPackage(pkg)) return false
        }
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        } catch (_: Exception) {
            false
        }
    }

    private fun isBrowserPackage(pkg: String): Boolean {
        val p = pkg.lowercase()
        // Our own package counts as a browser, so isClaimedByExternalApp skips it as well.
        if (p == OUR_PACKAGE) return true
        if (p == "com.android.vending") return false // Play Store is not a content browser fallback
        // Substring heuristics: any package containing e.g. "edge" or "browser" counts as a
        // browser.
        return p.contains("chrome") ||
            p.contains("firefox") ||
            p.contains("browser") ||
            p.contains("opera") ||
            p.contains("edge") ||
            p.contains("samsung.android.sbrowser") ||
            p.contains("brave") ||
            p.contains("kiwi") ||
            p.contains("bromite") ||
            p.contains("via.browser") ||
            p.contains("uc.browser") ||
            p.contains("dolphin")
    }

    private const val OUR_PACKAGE = "com.misavel.stealthbrowse"
}

/*
 * Injects JavaScript into WebViews to strip ad data from YouTube pages and keep YouTube service
 * workers out of the way. A process-wide singleton lazily reads a payload script from the app
 * assets. Where the WebView supports document-start scripts, it registers three scripts through
 * WebViewCompat: a core script that prunes ad fields, a gate script that sets or clears page
 * flags, and the payload. Otherwise it evaluates them into the page that is loaded now. Handles
 * and states are kept per WebView in weakly keyed maps, so repeated enable or disable calls
 * replace registrations instead of stacking them. Static helpers classify URLs and build an empty
 * 404 response for blocked worker requests, and a bounded retry loop forces one cache-clearing
 * reload per session.
 */
package com.misavel.stealthbrowse.premium

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.misavel.stealthbrowse.plugins.YouTubeAdBlockPlugin
import java.io.ByteArrayInputStream
import java.util.Locale
import java.util.WeakHashMap

/**
 * The constructor is private, so instances come only from getInstance.
 */
class YouTubeAdBlocker private constructor(context: Context) {
    /**
     * The application context is used both to read the asset and to read the Shorts auto-next
     * setting in syncShortsAutoNext.
     */
    private val appContext = context.applicationContext

    companion object {
        /**
         * Together with the synchronized block in getInstance, this makes the instance written by
         * one thread visible to the others.
         */
        @Volatile
        private var INSTANCE: YouTubeAdBlocker? = null

        /**
         * Matches every origin in addDocumentStartJavaScript. CORE_SCRIPT and GATE_SCRIPT check
         * the hostname themselves and return off YouTube, but GATE_DISABLE_SCRIPT does not, so it
         * runs on every page.
         */
        private val ALL_ORIGINS: Set<String> = setOf("*")
        /**
         * Fallback origin list, used when an all-origins registration throws (registerCore) or
         * leaves no handle (attachToWebView). Only https origins are listed.
         */
        private val YOUTUBE_ORIGINS: Set<String> = setOf(
            "https://www.youtube.com",
            "https://m.youtube.com",
            "https://music.youtube.com",
            "https://youtube.com",
            "https://youtu.be",
            "https://m.youtu.be",
            "https://www.youtu.be",
            "https://www.youtube-nocookie.com",
            "https://youtube-nocookie.com",
            "https://youtube-ui.l.google.com"
        )

        /**
         * Document-start core blocker: forces the ad-block master flag, blocks service worker
         * registration and prunes ad fields from the player data and player API responses.
         */
        const val CORE_SCRIPT = """
            (function() {
                try {
                    var host = '';
                    try { host = String(location.hostname || '').toLowerCase(); } catch (_) {}
                    var onYt = host === 'youtube.com' || host.indexOf('.youtube.com') !== -1
                        || host === 'youtu.be' || host.indexOf('.youtu.be') !== -1
                        || host === 'youtube-nocookie.com' || host.indexOf('.youtube-nocookie.com') !== -1
                        || host.indexOf('youtube-ui.l.google.com') !== -1;
                    if (!onYt) { return; }
                    if (window.__stealthYtCore) { return; }
                    window.__stealthYtCore = true;
                    window.__STEALTH_YT_ADBLOCK_FORCED__ = true;
                    if (document.documentElement) {
                        document.documentElement.setAttribute('data-stealth-yt-adblock', '1');
                        document.documentElement.setAttribute('data-stealth-yt-shorts-adblock', '1');
                    }
                    try { window.localStorage.setItem('__stealth_yt_adblock', '1'); } catch (_) {}
                    try { window.localStorage.setItem('__stealth_yt_shorts_adblock', '1'); } catch (_) {}
                    try {
                        if ('serviceWorker' in navigator) {
                            try {
                                if (typeof ServiceWorkerContainer === 'function' && ServiceWorkerContainer.prototype) {
                                    Object.defineProperty(ServiceWorkerContainer.prototype, 'register', {
                                        configurable: true,
                                        writable: true,
                                        value: function () { return Promise.reject(new Error('sw')); }
                                    });
                                }
                            } catch (_) {}
                            navigator.serviceWorker.getRegistrations().then(function (regs) {
                                for (var i = 0; i < regs.length; i++) {
                                    try { regs[i].unregister(); } catch (_) {}
                                }
                            }).catch(function () {});
                        }
                    } catch (_) {}
                    var AD = {
                        adPlacements: 1, adSlots: 1, playerAds: 1, adBreaks: 1,
                        adBreakHeartbeatParams: 1, adPlacementConfig: 1, adEngagementPanels: 1,
                        shortsAdPlacementConfig: 1, adSlotRenderer: 1, adSlotLoggingData: 1,
                        inFeedAdLayoutRenderer: 1, serializedAdServingDataInfo: 1,
                        reelPlayerAdInfo: 1, playerLegacyDesktopWatchAdsRenderer: 1,
                        promotedSparklesWebRenderer: 1, companionAdsRenderer: 1
                    };
                    function prune(obj) {
                        if (!obj || typeof obj !== 'object') { return obj; }
                        for (var key in AD) {
                            if (Object.prototype.hasOwnProperty.call(obj, key)) {
                                try {
                                    if (Array.isArray(obj[key])) { obj[key] = []; }
                                    else { delete obj[key]; }
                                } catch (_) {}
                            }
                        }
                        try {
                            if (obj.playerResponse && typeof obj.playerResponse === 'object') {
                                prune(obj.playerResponse);
                            }
                        } catch (_) {}
                        return obj;
                    }
                    function trap(name) {
                        var held;
                        try { held = window[name]; } catch (_) {}
                        try {
                            Object.defineProperty(window, name, {
                                configurable: true,
                                enumerable: true,
                                get: function () { return held; },
                                set: function (v) { held = prune(v); }
                            });
                        } catch (_) {}
                        if (held) {
                            try { held = prune(held); } catch (_) {}
                        }
                    }
                    trap('ytInitialPlayerResponse');
                    trap('ytInitialData');
                    try {
                        var proto = Response.prototype;
                        var nativeJson = proto.json;
                        if (nativeJson && !nativeJson.__stealthCoreJson) {
                            proto.json = function () {
                                var p = nativeJson.apply(this, arguments);
                                var url = '';
                                try { url = String(this.url || ''); } catch (_) {}
                                return p.then(function (data) {
                                    try {
                                        var u = String(url || '');
                                        if (u.indexOf('/reel') === -1 &&
                                            (u.indexOf('/youtubei/v1/player') !== -1 ||
                                             u.indexOf('/youtubei/v1/get_watch') !== -1)) {
                                            prune(data);
                                            if (data && data.playerResponse) { prune(data.playerResponse); }
                                            if (data && data.response && data.response.playerResponse) {
                                                prune(data.response.playerResponse);
                                            }
                                        }
                                    } catch (_) {}
                                    return data;
                                });
                            };
                            proto.json.__stealthCoreJson = true;
                        }
                    } catch (_) {}
                } catch (_) {}
            })();
        """

        // On YouTube pages controlled by a service worker: unregisters the workers, clears the
        // caches and reloads, at most once per session.
        const val SW_RELOAD_SCRIPT = """
            (function() {
                try {
                    var host = '';
                    try { host = String(location.hostname || '').toLowerCase(); } catch (_) {}
                    if (host.indexOf('youtube') === -1 && host.indexOf('youtu.be') === -1) { return; }
                    if (!('serviceWorker' in navigator)) { return; }
                    if (!navigator.serviceWorker.controller) { return; }
                    try {
                        if (sessionStorage.getItem('__stealthYtSwReloaded') === '1') { return; }
                        sessionStorage.setItem('__stealthYtSwReloaded', '1');
                    } catch (_) { return; }
                    var reload = function () {
                        try { location.reload(); } catch (_) {}
                    };
                    navigator.serviceWorker.getRegistrations().then(function (regs) {
                        return Promise.all(regs.map(function (reg) {
                            try { return reg.unregister(); } catch (_) { return null; }
                        }));
                    }).then(function () {
                        if (!window.caches) { reload(); return; }
                        return caches.keys().then(function (keys) {
                            return Promise.all(keys.map(function (k) { return caches.delete(k); }));
                        }).then(reload).catch(reload);
                    }).catch(reload);
                } catch (_) {}
            })();
        """

        // Used when YouTube ad-block is OFF: clears the forced ad-block flags.
        private const val GATE_DISABLE_SCRIPT = """
            (function() {
                try {
                    window.__STEALTH_YT_ADBLOCK_FORCED__ = false;
                    if (document.documentElement) {
                        document.documentElement.setAttribute('data-stealth-yt-adblock', '0');
                        document.documentElement.setAttribute('data-stealth-yt-shorts-adblock', '0');
                    }
                    try { window.localStorage.setItem('__stealth_yt_adblock', '0'); } catch (_) {}
                    try { window.localStorage.setItem('__stealth_yt_shorts_adblock', '0'); } catch (_) {}
                } catch (_) {}
            })();
        """

        // Used when YouTube ad-block is ON: forces the master/Shorts flags on YouTube hosts,
        // restores the Shorts auto-next setting and blocks service worker registration.
        private const val GATE_SCRIPT = """
            (function() {
                try {
                    var host = '';
                    try { host = String(location.hostname || '').toLowerCase(); } catch (_) {}
                    var onYt = host === 'youtube.com' || host.indexOf('.youtube.com') !== -1
                        || host === 'youtu.be' || host.indexOf('.youtu.be') !== -1
                        || host === 'youtube-nocookie.com' || host.indexOf('.youtube-nocookie.com') !== -1
                        || host === 'music.youtube.com' || host.indexOf('.music.youtube.com') !== -1;
                    if (!onYt) { return; }
                    window.__STEALTH_YT_ADBLOCK_FORCED__ = true;
                    if (document.documentElement) {
                        document.documentElement.setAttribute('data-stealth-yt-adblock', '1');
                        document.documentElement.setAttribute('data-stealth-yt-shorts-adblock', '1');
                    }
                    try { window.localStorage.setItem('__stealth_yt_adblock', '1'); } catch (_) {}
                    try { window.localStorage.setItem('__stealth_yt_shorts_adblock', '1'); } catch (_) {}
                    if (typeof window.__STEALTH_YT_SHORTS_AUTONEXT__ !== 'boolean') {
                        window.__STEALTH_YT_SHORTS_AUTONEXT__ = true;
                    }
                    try {
                        var an = window.localStorage.getItem('__stealth_yt_shorts_autonext');
                        if (an === '0') { window.__STEALTH_YT_SHORTS_AUTONEXT__ = false; }
                        if (an === '1') { window.__STEALTH_YT_SHORTS_AUTONEXT__ = true; }
                    } catch (_) {}
                    if (document.documentElement) {
                        document.documentElement.setAttribute(
                            'data-stealth-yt-shorts-autonext',
                            window.__STEALTH_YT_SHORTS_AUTONEXT__ ? '1' : '0'
                        );
                    }
                    try {
                        if ('serviceWorker' in navigator) {
                            if (typeof ServiceWorkerContainer === 'function' && ServiceWorkerContainer.prototype) {
                                Object.defineProperty(ServiceWorkerContainer.prototype, 'register', {
                                    configurable: true,
                                    writable: true,
                                    value: function () {
                                        return Promise.reject(new Error('Service worker disabled'));
                                    }
                                });
                            }
                            if (!window.__stealthYtSwNeutralized) {
                                window.__stealthYtSwNeutralized = true;
                                navigator.serviceWorker.getRegistrations().then(function (regs) {
                                    for (var i = 0; i < regs.length; i++) {
                                        try { regs[i].unregister(); } catch (_) {}
                                    }
                                }).catch(function () {});
                            }
                        }
                    } catch (_) {}
                } catch (_) {}
            })();
        """

        /**
         * Double-checked locking. The context passed by the first caller creates the instance, and
         * contexts passed on later calls are ignored.
         */
        fun getInstance(context: Context): YouTubeAdBlocker {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: YouTubeAdBlocker(context).also { INSTANCE = it }
            }
        }

        fun isYouTubeUrl(url: String?): Boolean {
            if (url.isNullOrBlank()) return false
            val host = try {
                Uri.parse(url).host?.lowercase(Locale.ROOT)
            } catch (_: Exception) {
                // A parse failure or a URL without a host, such as a relative one, falls through
                // to false.
                null
            } ?: return false
            return isYouTubeHost(host)
        }

        /** True for YouTube hosts and their subdomains. */
        fun isYouTubeHost(host: String?): Boolean {
            val h = host?.lowercase(Locale.ROOT) ?: return false
            // Suffixes keep their leading dot, so "music.youtube.com" passes and "notyoutube.com"
            // fails. The Google UI host only matches exactly.
            return h == "youtube.com" || h.endsWith(".youtube.com") ||
                h == "youtu.be" || h.endsWith(".youtu.be") ||
                h == "youtube-nocookie.com" || h.endsWith(".youtube-nocookie.com") ||
                h == "youtube-ui.l.google.com"
        }

        fun isYouTubeShortsUrl(url: String?): Boolean {
            if (!isYouTubeUrl(url)) return false
            val path = try {
                // A missing path becomes "", which then fails both checks below.
                Uri.parse(url).path?.lowercase(Locale.ROOT) ?: ""
            } catch (_: Exception) {
                return false
            }
            // Matches "/shorts" and "/shorts/abc" but not "/shortsfeed".
            return path == "/shorts" || path.startsWith("/shorts/")
        }

        fun isYouTubeServiceWorkerUrl(url: String?): Boolean {
            if (url.isNullOrBlank()) return false
            val uri = try {
                Uri.parse(url)
            } catch (_: Exception) {
                return false
            }
            // Any host that is not YouTube returns false before the path is looked at.
            if (!isYouTubeHost(uri.host)) return false
            val path = (uri.path ?: "").lowercase(Locale.ROOT)
            // substringAfterLast returns the whole string when there is no slash, so an empty path
            // gives "".
            val fileName = path.substringAfterLast('/')
            // Heuristic match. For example, "/sw.js" matches by file name, "/sw.js_data" matches
            // by prefix, and "/s/player/sw/base.js" matches the "/sw/" plus ".js" rule.
            return path.contains("/sw.js") ||
                fileName == "sw.js" ||
                fileName.startsWith("sw.js") ||
                path.endsWith("/serviceworker.js") ||
                path.endsWith("/service-worker.js") ||
                path.contains("/serviceworker") ||
                path.contains("/service-worker") ||
                path.contains("/service_worker") ||
                (path.contains("/sw/") && path.endsWith(".js"))
        }

        /**
         * A new response is built on each call, so each one gets its own empty stream. "no-store"
         * keeps the 404 from being cached.
         */
        fun blockedServiceWorkerResponse(): WebResourceResponse {
            return WebResourceResponse(
                "text/plain",
                "utf-8",
                404,
                "Not Found",
                mapOf("Cache-Control" to "no-store"),
                ByteArrayInputStream(ByteArray(0))
            )
        }
    }

    /**
     * Read on first use and then kept. attachToWebView, enableForWebView and
     * injectIntoCurrentDocument return early when it is blank.
     */
    private val script: String by lazy { loadScript() }

    // Payload (assets/yt_adblocker.js) registrations for all origins.
    private val payloadRegistrations = WeakHashMap<WebView, ScriptHandler>()
    // Payload registrations restricted to YOUTUBE_ORIGINS.
    private val originPayloadRegistrations = WeakHashMap<WebView, ScriptHandler>()
    /**
     * Handle of the CORE_SCRIPT registration made by registerCore, used later to remove it.
     */
    private val coreRegistrations = WeakHashMap<WebView, ScriptHandler>()
    // Gate scripts registered by registerGate.
    private val gateRegistrations = WeakHashMap<WebView, ScriptHandler>()
    // Gate scripts registered by registerGlobalGate.
    private val globalGateRegistrations = WeakHashMap<WebView, ScriptHandler>()
    /**
     * The last gate state that registerGate registered successfully. It only counts as current
     * while a handle is also present.
     */
    private val gateStates = WeakHashMap<WebView, Boolean>()
    /**
     * The same as gateStates, for registerGlobalGate.
     */
    private val globalGateStates = WeakHashMap<WebView, Boolean>()
    /**
     * Set to true after the core script is registered and to false when registerCore disables it.
     * The disable branch of attachToWebView removes the entry.
     */
    private val coreStates = WeakHashMap<WebView, Boolean>()
    // Pending on-page payload probes, and service worker bust attempts per WebView.
    private val skipperEnsureQueued = WeakHashMap<WebView, Boolean>()
    /**
     * Probe attempts per WebView. Nothing in this class lowers the count, so once it reaches 8,
     * every later call for that WebView returns at once.
     */
    private val swBustStates = WeakHashMap<WebView, Int>()

    /**
     * Instance-level shortcut to the static check.
     */
    fun isYouTubeUrl(url: String?): Boolean = Companion.isYouTubeUrl(url)

    /** Registers or removes the YouTube ad-block document-start scripts (assets/yt_adblocker.js). */
    fun attachToWebView(webView: WebView, enabled: Boolean) {
        // When the asset failed to load, this returns before any registration is touched, so the
        // disable branch is skipped as well.
        if (script.isBlank()) return

        // Without document-start support, enabling only affects the page loaded now, so each later
        // navigation needs another call; disabling does nothing here.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            if (enabled) injectIntoCurrentDocument(webView)
            return
        }

        // Core and global gate are handled first. Both switch with enabled: the gate flips between
        // GATE_SCRIPT and GATE_DISABLE_SCRIPT, while the core is added or removed.
        registerCore(webView, enabled)
        registerGlobalGate(webView, enabled)

        if (enabled) {
            // The null checks make repeated enable calls idempotent. A second
            // addDocumentStartJavaScript would run the payload twice per document, so the
            // YouTube-origin registration is made only when the all-origins one was refused.
            if (payloadRegistrations[webView] == null) {
                try {
                    // A throw leaves the entry null, which lets the YouTube-origin attempt below
                    // run.
                    payloadRegistrations[webView] = WebViewCompat.addDocumentStartJavaScript(
                        webView,
                        script,
                        ALL_ORIGINS
                    )
                } catch (_: Throwable) {}
            }
            if (payloadRegistrations[webView] == null && originPayloadRegistrations[webView] == null) {
                try {
                    originPayloadRegistrations[webView] = WebViewCompat.addDocumentStartJavaScript(
                        webView,
                        script,
                        YOUTUBE_ORIGINS
                    )
                } catch (_: Throwable) {}
            }
        } else {
            // The entry is removed from the map before remove() is called on its handle, so the
            // handle is forgotten even if remove() throws.
            try {
                payloadRegistrations.remove(webView)?.remove()
            } catch (_: Throwable) {}
            try {
                originPayloadRegistrations.remove(webView)?.remove()
            } catch (_: Throwable) {}
            try {
                // registerCore(false) above has normally removed this already; the call repeats it
                // harmlessly.
                coreRegistrations.remove(webView)?.remove()
            } catch (_: Throwable) {}
            // With no entry and no handle, the next enable registers the core again.
            coreStates.remove(webView)
        }
    }

    /**
     * Enables ad-block on the WebView: registers the document-start scripts and injects them
     * into the current page.
     */
    fun enableForWebView(webView: WebView) {
        if (script.isBlank()) return
        // Registrations cover later navigations, and the calls below cover the document loaded
        // now.
        attachToWebView(webView, true)
        // The core goes in before the payload, so its hooks on Response.json and on the player
        // globals are in place first.
        injectCoreNow(webView)
        injectIntoCurrentDocument(webView)
        // Called last because GATE_SCRIPT, injected just before, reads auto-next from
        // localStorage. This call then writes the app's own setting over it.
        syncShortsAutoNext(webView)
    }

    /** Instant on-page core defuse for YouTube tabs (no-op elsewhere). */
    fun injectCoreNow(webView: WebView) {
        // CORE_SCRIPT returns at once off YouTube hosts and once window.__stealthYtCore is set, so
        // repeated calls on one document install its hooks only once. It empties ad arrays and
        // deletes other ad keys, and skips URLs containing "/reel".
        webView.evaluateJavascript(CORE_SCRIPT, null)
    }

    /** Injects the payload into the current page if it is not running there yet. */
    fun ensureSkipperOnPage(webView: WebView) {
        // Allows only one probe in flight per WebView. The callback clears the flag.
        if (skipperEnsureQueued[webView] == true) return
        skipperEnsureQueued[webView] = true
        // Checks the same global that injectIntoCurrentDocument tests before it runs the payload.
        val probe = "(function(){try{return window.__stealthYtAdBlocker?'1':'0';}catch(e){return '0';}})();"
        webView.evaluateJavascript(probe) { raw ->
            skipperEnsureQueued.remove(webView)
            // evaluateJavascript returns a JSON-encoded value, so "\"1\"" becomes 1. A null result
            // or "\"0\"" leads to an injection.
            val v = raw?.trim()?.trim('"').orEmpty()
            if (!v.contains("1")) {
                injectIntoCurrentDocument(webView)
            }
        }
    }

    /**
     * Reloads once per session after unregistering YouTube's service worker; retries while no
     * worker controls the page yet, at most 8 times.
     */
    fun maybeBustServiceWorker(webView: WebView) {
        val tries = swBustStates[webView] ?: 0
        // Attempts 0 to 7 run. The eighth attempt raises the count to 8, and any call after that
        // returns here.
        if (tries >= 8) return
        swBustStates[webView] = tries + 1
        // Returns 'none' when workers are unsupported, the host is not YouTube, or an error
        // occurs. It returns 'done' once this session has reloaded, and 'pending' while no worker
        // controls the page. Otherwise it returns 'reloading' after it sets the session flag
        // shared with SW_RELOAD_SCRIPT and starts unregistering workers, clearing caches and
        // reloading. The reload happens whether those steps succeed or fail.
        val bust = """
            (function() {
                try {
                    if (!('serviceWorker' in navigator)) return 'none';
                    var host = '';
                    try { host = String(location.hostname || '').toLowerCase(); } catch (_) {}
                    if (host.indexOf('youtube') === -1 && host.indexOf('youtu.be') === -1) return 'none';
                    try {
                        if (sessionStorage.getItem('__stealthYtSwReloaded') === '1') return 'done';
                    } catch (_) {}
                    if (!navigator.serviceWorker.controller) return 'pending';
                    try { sessionStorage.setItem('__stealthYtSwReloaded', '1'); } catch (_) {}
                    var reload = function () { try { location.reload(); } catch (e) {} };
                    navigator.serviceWorker.getRegistrations().then(function (regs) {
                        return Promise.all(regs.map(function (reg) {
                            try { return reg.unregister(); } catch (e) { return null; }
                        }));
                    }).then(function () {
                        if (!window.caches) { reload(); return; }
                        return caches.keys().then(function (keys) {
                            return Promise.all(keys.map(function (k) { return caches.delete(k); }));
                        }).then(reload).catch(reload);
                    }).catch(reload);
                    return 'reloading';
                } catch (e) {
                    return 'none';
                }
            })();
            """.trimIndent()
        webView.evaluateJavascript(bust) { raw ->
            val v = raw?.trim()?.trim('"')?.lowercase(Locale.ROOT).orEmpty()
            when {
                v.contains("pending") -> {
                    // Up to eight evaluations, spaced at least 400 ms apart. The callback after
                    // the eighth still posts one more call, which returns at the limit.
                    webView.postDelayed({ maybeBustServiceWorker(webView) }, 400)
                }
                v.contains("reloading") || v.contains("done") || v.contains("none") -> {
                    // Navigation in flight (reload) or already done / no worker — stop probing.
                    swBustStates[webView] = 8
                }
                else -> {
                    // Unknown return → treat as terminal to avoid an infinite loop.
                    swBustStates[webView] = 8
                }
            }
        }
    }

    /** Pushes the Shorts auto-next setting into the current page. */
    fun syncShortsAutoNext(webView: WebView) {
        // This is the app's stored preference; the page's own localStorage value is overwritten by
        // it below.
        val on = YouTubeAdBlockPlugin.isShortsAutoNextEnabled(appContext)
        // Written to the localStorage key that GATE_SCRIPT reads, so the next document-start gate
        // on this origin picks the value up.
        val flag = if (on) "1" else "0"
        // Only literal true/false and '1'/'0' are interpolated, so no escaping is needed.
        val js = """
            (function() {
                try {
                    window.__STEALTH_YT_SHORTS_AUTONEXT__ = ${if (on) "true" else "false"};
                    if (document.documentElement) {
                        document.documentElement.setAttribute('data-stealth-yt-shorts-autonext', '$flag');
                    }
                    try { window.localStorage.setItem('__stealth_yt_shorts_autonext', '$flag'); } catch (_) {}
                } catch (_) {}
            })();
            """.trimIndent()
        // There is no host check, so this writes the global and the localStorage key on whatever
        // page is loaded.
        webView.evaluateJavascript(js, null)
    }

    /**
     * Unlike enabling, this has no blank-script check, so it works even when the asset is missing.
     */
    fun disableForWebView(webView: WebView) {
        registerCore(webView, false)
        registerGlobalGate(webView, false)
        // Within this class, only this call uses registerGate. It leaves both gates holding
        // GATE_DISABLE_SCRIPT registrations, and a gate is registered even if none existed before.
        registerGate(webView, false)
        try {
            payloadRegistrations.remove(webView)?.remove()
        } catch (_: Throwable) {}
        try {
            originPayloadRegistrations.remove(webView)?.remove()
        } catch (_: Throwable) {}
        // Only the flags on the current page are cleared. Core and payload hooks already installed
        // there stay until the next navigation.
        webView.evaluateJavascript(GATE_DISABLE_SCRIPT, null)
    }

    /** Inject current asset on an already-loaded document. */
    fun injectIntoCurrentDocument(webView: WebView) {
        if (script.isBlank()) return
        injectCoreNow(webView)
        // GATE_SCRIPT always runs in the wrapper and checks the host itself. The payload is pasted
        // inline, so its top-level declarations become local to the wrapper function.
        val live = buildString {
            append("(function(){\n")
            append(GATE_SCRIPT)
            // Returns from the wrapper when the payload already runs on this page, so it does not
            // run twice.
            append("\ntry { if (window.__stealthYtAdBlocker) return; } catch (_) {}\n")
            append(script)
            append("\n})();")
        }
        webView.evaluateJavascript(live, null)
    }

    /**
     * Registers the core script at document start (all origins, falling back to the YouTube
     * origins), or removes it when disabled.
     */
    private fun registerCore(webView: WebView, enabled: Boolean) {
        // Without document-start support, the core is only applied by injectCoreNow.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        if (!enabled) {
            try { coreRegistrations.remove(webView)?.remove() } catch (_: Throwable) {}
            coreStates[webView] = false
            return
        }
        // Already registered: skip, so repeated enables do not add a second copy.
        if (coreStates[webView] == true && coreRegistrations[webView] != null) return
        // Any stale handle is dropped before adding, so two core registrations never coexist.
        try { coreRegistrations.remove(webView)?.remove() } catch (_: Throwable) {}
        try {
            // All origins are tried first, and the YouTube list is the fallback when this throws.
            coreRegistrations[webView] = WebViewCompat.addDocumentStartJavaScript(webView, CORE_SCRIPT, ALL_ORIGINS)
            coreStates[webView] = true
        } catch (_: Throwable) {
            // If both attempts throw, the state and handle stay unset, so the next enable tries
            // again.
            try {
                coreRegistrations[webView] = WebViewCompat.addDocumentStartJavaScript(webView, CORE_SCRIPT, YOUTUBE_ORIGINS)
                coreStates[webView] = true
            } catch (_: Throwable) {}
        }
    }

    /**
     * Registers the enable or disable gate at document start for all origins, replacing the
     * previous one when the state changes.
     */
    private fun registerGlobalGate(webView: WebView, enabled: Boolean) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        // No-op when the same state is already registered. Example: if true is registered and
        // false is requested, the GATE_SCRIPT handle is removed and GATE_DISABLE_SCRIPT is added.
        if (globalGateStates[webView] == enabled && globalGateRegistrations[webView] != null) return
        try { globalGateRegistrations.remove(webView)?.remove() } catch (_: Throwable) {}
        try {
            val js = if (enabled) GATE_SCRIPT else GATE_DISABLE_SCRIPT
            globalGateRegistrations[webView] = WebViewCompat.addDocumentStartJavaScript(webView, js, ALL_ORIGINS)
            // The state is recorded only after a successful add, so a failed attempt is retried on
            // the next call.
            globalGateStates[webView] = enabled
        } catch (_: Throwable) {}
    }

    /**
     * Register (or replace) the gate script on a tab so the flags/localStorage are set at
     * document-start.
     */
    private fun registerGate(webView: WebView, enabled: Boolean) {
        // Follows the same replace-on-change rule as registerGlobalGate, using its own handle and
        // state maps.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        // No-op when this tab is already in the desired state.
        if (gateStates[webView] == enabled && gateRegistrations[webView] != null) return
        // Remove any gate previously registered on this tab so toggle changes don't stack.
        try {
            gateRegistrations.remove(webView)?.remove()
        } catch (_: Throwable) {}
        try {
            val js = if (enabled) GATE_SCRIPT else GATE_DISABLE_SCRIPT
            gateRegistrations[webView] = WebViewCompat.addDocumentStartJavaScript(webView, js, ALL_ORIGINS)
            gateStates[webView] = enabled
        } catch (_: Throwable) {}
    }

    /**
     * The whole asset is read as UTF-8. Any exception, such as a missing asset, gives "", which
     * turns off every method that checks isBlank.
     */
    private fun loadScript(): String = try {
        appContext.assets.open("yt_adblocker.js")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
    } catch (_: Exception) {
        ""
    }
}

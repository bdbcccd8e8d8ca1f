/*
 * Hosts one WebView, wires the JavaScript bridge, the ad blocker and BrowserClient into it before
 * the first load, then opens the page the launching intent asks for. BrowserClient routes each
 * navigation. Social links go to the bundled social page while that plugin is on. Everything else
 * goes to ExternalAppNavigator, whose result says whether the WebView loads the link, loads a
 * fallback instead, or leaves it alone. PlayStoreUpdater is attached last in onCreate and is then
 * followed through onResume and onDestroy.
 */
package com.misavel.stealthbrowse

import android.app.Activity
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.misavel.stealthbrowse.automation.ConvenienceAutomation
import com.misavel.stealthbrowse.browser.ExternalAppNavigator
import com.misavel.stealthbrowse.plugins.StealthSocialPlugin
import com.misavel.stealthbrowse.plugins.YouTubeAdBlockPlugin
import com.misavel.stealthbrowse.premium.YouTubeAdBlocker
import com.misavel.stealthbrowse.update.PlayStoreUpdater

/** The browser: one WebView that loads the link it was given, with the browser's parts joined to it. */
class MainActivity : Activity() {

    /**
     * Assigned only at the end of onCreate; onResume and onDestroy rely on onCreate having run
     * first.
     */
    private lateinit var updater: PlayStoreUpdater
    /**
     * Created on the first navigation or finished page, not in onCreate.
     */
    private val convenience by lazy { ConvenienceAutomation(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(StealthSocialPlugin.NativeBridge(this), BRIDGE_NAME)
        webView.webViewClient = BrowserClient()
        setContentView(webView)
        YouTubeAdBlocker.getInstance(this).attachToWebView(webView, YouTubeAdBlockPlugin.isEnabled(this))

        val link = intent.dataString
        // A launch through the social launcher counts as social even with no link; if the plugin
        // is off, the when below falls through to the link or, with none, to about:blank.
        val social = intent.component?.className == StealthSocialPlugin.LAUNCHER_CLASS ||
            StealthSocialPlugin.isSocialUrl(link)
        when {
            social && StealthSocialPlugin.isEnabled(this) -> StealthSocialPlugin.loadInto(webView, this)
            link != null -> webView.loadUrl(link)
            else -> webView.loadUrl("about:blank")
        }

        updater = PlayStoreUpdater(this)
        updater.attach()
    }

    override fun onResume() {
        super.onResume()
        updater.onResume()
    }

    override fun onDestroy() {
        updater.detach()
        super.onDestroy()
    }

    private inner class BrowserClient : WebViewClient() {
        /**
         * Returning true keeps the WebView from loading url itself; false lets it go ahead.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Social links are swapped for the bundled social page only while the plugin is on;
            // otherwise they pass through the navigator like any other link.
            if (StealthSocialPlugin.isSocialUrl(url) && StealthSocialPlugin.isEnabled(this@MainActivity)) {
                StealthSocialPlugin.loadInto(view, this@MainActivity)
                return true
            }
            // view.url is the page the navigation starts from, so the auth-provider and relax
            // checks judge where the navigation comes from, not where it goes.
            val current = view.url
            val policy = ExternalAppNavigator.Policy(
                blockAppInstallPrompts = convenience.isBlockAppInstallPromptsEnabled(),
                redirectBlockingEnabled = true,
                userInitiated = request.hasGesture(),
                fromAuthProvider = ExternalAppNavigator.isAuthProviderUrl(current),
                bypassProtections = ExternalAppNavigator.shouldRelaxProtections(current, this@MainActivity)
            )
            // For example, an intent: link whose app is not installed comes back as LoadFallback,
            // and its fallback URL is loaded here in place of the original.
            return when (val result = ExternalAppNavigator.navigate(this@MainActivity, url, policy)) {
                ExternalAppNavigator.Result.LoadInWebView -> false
                is ExternalAppNavigator.Result.LoadFallback -> {
                    view.loadUrl(result.url)
                    true
                }
                ExternalAppNavigator.Result.Consumed -> true
            }
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (YouTubeAdBlockPlugin.isEnabled(this@MainActivity) &&
                YouTubeAdBlocker.isYouTubeServiceWorkerUrl(request.url.toString())
            ) return YouTubeAdBlocker.blockedServiceWorkerResponse()
            if (StealthSocialPlugin.isEnabled(this@MainActivity)) {
                // The plugin's answer is returned as it is; a null from it lets the WebView fetch
                // the request from the network.
                return StealthSocialPlugin.serveLocalAsset(this@MainActivity, request)
            }
            return null
        }

        override fun onPageFinished(view: WebView, url: String) {
            convenience.injectConvenienceFeatures(view, url)
            if (YouTubeAdBlocker.isYouTubeUrl(url) && YouTubeAdBlockPlugin.isEnabled(this@MainActivity)) {
                val blocker = YouTubeAdBlocker.getInstance(this@MainActivity)
                blocker.ensureSkipperOnPage(view)
                blocker.maybeBustServiceWorker(view)
                blocker.syncShortsAutoNext(view)
            }
        }
    }

    companion object {
        /** Name the social page calls NativeBridge by. */
        const val BRIDGE_NAME = "StealthNative"
    }
}

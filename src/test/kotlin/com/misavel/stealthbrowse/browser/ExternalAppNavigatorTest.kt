/*
 * Exercises ExternalAppNavigator.navigate against fake installed apps and watches which activities
 * it starts. Each test installs only the apps it needs. It then compares the Result for web links,
 * essential and custom schemes, Play Store links and intent: URIs, under a baseline Policy and
 * under a tapped one. The last tests cover the URL rules behind the Policy flags and how handoff
 * hosts are learned.
 */
package com.misavel.stealthbrowse.browser

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.misavel.stealthbrowse.browser.ExternalAppNavigator.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalAppNavigatorTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Baseline: prompt and redirect blocking on, no user gesture, not coming from a sign-in page.
     */
    private val policy = ExternalAppNavigator.Policy(
        blockAppInstallPrompts = true, redirectBlockingEnabled = true, userInitiated = false,
        fromAuthProvider = false, bypassProtections = false
    )
    /**
     * The same policy with a user gesture, which is what lets blocked app launches through.
     */
    private val tapped = policy.copy(userInitiated = true)

    @Before
    fun noAppUnlessInstalled() {
        // Only activities added by install resolve, so starting an intent that no installed app
        // handles fails as it would on a device.
        shadowOf(context).checkActivities(true)
    }

    /** Installs an app whose activity views [scheme] links (on [host] when given). */
    private fun install(pkg: String, scheme: String, host: String? = null) {
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(context.packageManager).addActivityIfNotPresent(component)
        shadowOf(context.packageManager).addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme(scheme)
            host?.let { addDataAuthority(it, null) }
        })
    }

    private fun navigate(url: String, p: ExternalAppNavigator.Policy = policy) = ExternalAppNavigator.navigate(context, url, p)

    /**
     * Pops the next started intent, so each call sees a new one; it is null when nothing was
     * started.
     */
    private fun started(): Intent? = shadowOf(context).nextStartedActivity

    @Test
    fun webAndSchemelessUrlsLoadInTheWebView() {
        assertEquals(Result.LoadInWebView, navigate("https://example.com/"))
        assertEquals(Result.LoadInWebView, navigate("about:blank"))
        assertEquals(Result.LoadInWebView, navigate("page.html"))
        assertNull(started())
    }

    @Test
    fun essentialSchemesOpenInAnyAppAndAreAlwaysConsumed() {
        // mailto: is consumed even with no mail app installed; nothing starts, and the WebView
        // keeps its page.
        assertEquals(Result.Consumed, navigate("mailto:ada@example.com"))
        assertNull(started())
        install("com.example.dialer", "tel")
        assertEquals(Result.Consumed, navigate("tel:5550100"))
        assertEquals("tel:5550100", started()!!.dataString)
    }

    @Test
    fun abusableSchemesAreBlockedToAnHttpsFallbackUnlessAllowed() {
        install("com.example.social", "fb")
        val url = "fb://www.facebook.com/page?id=1"
        // Without a tap, an installed fb app is not launched; the same host, path and query load
        // over https instead.
        assertEquals(Result.LoadFallback("https://www.facebook.com/page?id=1"), navigate(url))
        assertEquals(Result.Consumed, navigate("whatsapp://send?text=hi"))
        assertNull(started())
        // A tap, or switching both blocking flags off, lets the installed app open the link
        // unchanged.
        assertEquals(Result.Consumed, navigate(url, tapped))
        assertEquals(url, started()!!.dataString)
        assertEquals(Result.Consumed, navigate(url, policy.copy(blockAppInstallPrompts = false, redirectBlockingEnabled = false)))
        assertEquals(url, started()!!.dataString)
    }

    @Test
    fun otherCustomSchemesTryAnAppThenTheWebFallback() {
        val url = "myapp://shop.example.org/item?id=7"
        assertEquals(Result.LoadFallback("https://shop.example.org/item?id=7"), navigate(url))
        assertEquals(Result.Consumed, navigate("myapp://profile"))
        install("com.example.myapp", "myapp")
        assertEquals(Result.Consumed, navigate(url))
        assertEquals("com.example.myapp", started()!!.resolveActivity(context.packageManager).packageName)
    }

    @Test
    fun playStoreUrlsAreBlockedUnlessAllowedThenOpenThePlayStore() {
        val url = "https://play.google.com/store/apps/details?id=com.example.app&hl=en"
        // An untapped Play Store page is blocked outright; a tapped one stays in the WebView while
        // no store app exists.
        assertEquals(Result.Consumed, navigate(url))
        assertEquals(Result.LoadInWebView, navigate(url, tapped))
        assertEquals(
            Result.LoadFallback("https://play.google.com/store/apps/details?id=com.example.app"),
            navigate("market://details?id=com.example.app", tapped)
        )
        assertNull(started())

        install("com.android.vending", "market")
        assertEquals(Result.Consumed, navigate(url, tapped))
        val store = started()!!
        assertEquals("market://details?id=com.example.app&hl=en", store.dataString)
        assertEquals("com.android.vending", store.`package`)
    }

    @Test
    fun intentUrisOpenTheAppThenThePlayStoreThenTheFallback() {
        val scan = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end"
        // With no scanner and no store, the encoded fallback URL is decoded and loaded; without a
        // fallback, the link is only consumed.
        assertEquals(Result.LoadFallback("https://example.org/scan"), navigate(scan))
        assertEquals(Result.Consumed, navigate("intent://scan/#Intent;scheme=zxing;end"))
        assertNull(started())

        install("com.android.vending", "market")
        val store = "intent://details?id=com.example.app#Intent;scheme=market;package=com.android.vending;" +
            "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fapp;end"
        // Untapped, the installed store is not opened and the fallback wins, even when that
        // fallback is itself a Play Store URL.
        assertEquals(Result.LoadFallback("https://example.org/app"), navigate(store))
        val play = "https://play.google.com/store/apps/details?id=com.example.shop"
        assertEquals(Result.LoadFallback(play), navigate("intent://open#Intent;scheme=shopapp;S.browser_fallback_url=${Uri.encode(play)};end"))
        assertEquals(Result.LoadFallback("https://example.org/scan"), navigate(scan))
        assertNull(started())
        // Tapped, the store opens: directly for the market intent, and for the scan intent through
        // its package parameter, as details?id=com.example.scanner.
        assertEquals(Result.Consumed, navigate(store, tapped))
        assertEquals("market://details?id=com.example.app", started()!!.dataString)
        assertEquals(Result.Consumed, navigate(scan, tapped))
        assertEquals("market://details?id=com.example.scanner", started()!!.dataString)

        install("com.example.scanner", "zxing")
        // Once the target app exists, it is opened even without a tap, ahead of both the store and
        // the fallback.
        assertEquals(Result.Consumed, navigate(scan))
        assertEquals("com.example.scanner", started()!!.`package`)
    }

    @Test
    fun oauthCallbackAndAuthProviderRules() {
        assertTrue(ExternalAppNavigator.isOAuthCallbackUrl("https://app.example/cb?code=abc"))
        // The code parameter counts only as a whole name, so zipcode does not match.
        assertFalse(ExternalAppNavigator.isOAuthCallbackUrl("https://shop.example/find?zipcode=1"))
        assertTrue(ExternalAppNavigator.isAuthProviderUrl("https://gist.github.com/x"))
        assertTrue(ExternalAppNavigator.isAuthProviderUrl("https://accounts.google.co.uk/"))
        // Provider hosts match as subdomains, including Google country domains, but not as
        // lookalike names; null gives false.
        assertFalse(ExternalAppNavigator.isAuthProviderUrl("https://notgithub.com/"))
        assertFalse(ExternalAppNavigator.isAuthProviderUrl(null))
    }

    @Test
    fun protectionsRelaxForHandoffsSignInAndAuthCallbacksOnly() {
        assertFalse(ExternalAppNavigator.shouldRelaxProtections(null))
        assertTrue(ExternalAppNavigator.shouldRelaxProtections("intent://x#Intent;end"))
        // A next parameter pointing at an OAuth path relaxes protections, and so does a signin URL
        // carrying state.
        assertTrue(ExternalAppNavigator.shouldRelaxProtections("https://example.com/?next=/oauth/x"))
        assertTrue(ExternalAppNavigator.shouldRelaxProtections("https://accounts.google.com/signin?state=1"))
        assertFalse(ExternalAppNavigator.shouldRelaxProtections("https://accounts.google.com/", context))
        assertFalse(ExternalAppNavigator.shouldRelaxProtections("https://example.com/", context))
    }

    @Test
    fun aHostClaimedByANonBrowserAppIsLearnedAsAHandoff() {
        install("org.example.browser", "https", "news.claimed-by-browser.test")
        // The only handler for this host is not treated as an outside app.
        assertFalse(ExternalAppNavigator.isClaimedByExternalApp(context, "https://news.claimed-by-browser.test/"))

        install("com.example.shop", "https", "shop.claimed.test")
        // Nothing is learned until a check runs, so this assertion must stay before the next line.
        assertFalse(ExternalAppNavigator.isLearnedHandoffHost("https://www.claimed.test/"))
        // Checking a claimed host with a context learns its domain, so the sibling www host below
        // counts as a handoff.
        assertTrue(ExternalAppNavigator.shouldRelaxProtections("https://shop.claimed.test/item", context))
        assertTrue(ExternalAppNavigator.isAppHandoffUrl("https://www.claimed.test/"))
        assertFalse(ExternalAppNavigator.isLearnedHandoffHost("https://notclaimed.test/"))

        ExternalAppNavigator.rememberHandoffSource("https://shop.claimed.co.uk/")
        // co.uk is treated as a suffix, so claimed.co.uk is learned while news.other.co.uk is not.
        assertTrue(ExternalAppNavigator.isLearnedHandoffHost("https://www.claimed.co.uk/"))
        assertFalse(ExternalAppNavigator.isLearnedHandoffHost("https://news.other.co.uk/"))

        ExternalAppNavigator.rememberHandoffSource("http://localhost:8080/")
        // Remembering a localhost source does not make localhost a learned handoff host.
        assertFalse(ExternalAppNavigator.isLearnedHandoffHost("http://localhost/"))
    }
}

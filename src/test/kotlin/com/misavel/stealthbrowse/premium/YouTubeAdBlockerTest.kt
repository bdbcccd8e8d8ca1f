/*
 * Checks how YouTubeAdBlocker injects its scripts, using RecordingWebView to see what was
 * evaluated and answer() to play the page's reply to the latest script. The tests cover the
 * enable, attach and disable scripts and the probe run before re-injecting the skipper. They also
 * cover the service-worker bust retry, and the URL rules and blocked response that BrowserClient
 * uses.
 */
package com.misavel.stealthbrowse.premium

import android.app.Activity
import android.os.Looper
import com.misavel.stealthbrowse.RecordingWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class YouTubeAdBlockerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val blocker = YouTubeAdBlocker.getInstance(context)
    private val webView = RecordingWebView(context)
    /**
     * The payload text is read from the app's bundled assets so the tests can find it inside
     * larger scripts.
     */
    private val payload = context.assets.open("yt_adblocker.js").bufferedReader().use { it.readText() }

    /**
     * The page's reply arrives JSON-encoded, so a string answer is passed with its quotes.
     */
    private fun answer(value: String) = shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(value)

    @Test
    fun enableForWebViewEvaluatesThePayloadBehindTheGate() {
        blocker.enableForWebView(webView)
        assertTrue(webView.scripts.contains(YouTubeAdBlocker.CORE_SCRIPT))
        val live = webView.scripts.first { it.contains(payload) }
        // The forced flag is set before the payload in the same script, so the payload already
        // sees it when it runs.
        assertTrue(live.indexOf("window.__STEALTH_YT_ADBLOCK_FORCED__ = true") < live.indexOf(payload))
        assertTrue(webView.scripts.last().contains("__STEALTH_YT_SHORTS_AUTONEXT__ = true"))
    }

    @Test
    fun attachInjectsOnlyWhenEnabledAndDisableClearsTheFlags() {
        blocker.attachToWebView(webView, false)
        assertTrue(webView.scripts.isEmpty())
        blocker.attachToWebView(webView, true)
        assertTrue(webView.scripts.any { it.contains(payload) })
        blocker.disableForWebView(webView)
        assertTrue(webView.scripts.last().contains("window.__STEALTH_YT_ADBLOCK_FORCED__ = false"))
    }

    @Test
    fun ensureSkipperOnPageInjectsOnlyWhenThePayloadIsNotRunning() {
        blocker.ensureSkipperOnPage(webView)
        blocker.ensureSkipperOnPage(webView)
        // The first call only evaluates a probe, and a second call while the probe is unanswered
        // adds nothing.
        assertEquals(1, webView.scripts.size)
        // A reply of 1 means the payload is already running, so nothing is injected; a reply of 0
        // makes the blocker inject the payload.
        answer("\"1\"")
        assertEquals(1, webView.scripts.size)
        blocker.ensureSkipperOnPage(webView)
        answer("\"0\"")
        assertTrue(webView.scripts.last().contains(payload))
    }

    @Test
    fun serviceWorkerBustRetriesWhilePendingAndStopsWhenDone() {
        // The retry is posted to the WebView, which runs it once the WebView is on screen.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(webView)
        blocker.maybeBustServiceWorker(webView)
        answer("\"pending\"")
        // The retry waits on the main looper; 400 ms is long enough for it to run and evaluate a
        // second script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(2, webView.scripts.size)
        answer("\"done\"")
        // After done, further calls evaluate nothing more.
        blocker.maybeBustServiceWorker(webView)
        assertEquals(2, webView.scripts.size)
    }

    @Test
    fun youTubeUrlRules() {
        assertTrue(YouTubeAdBlocker.isYouTubeUrl("https://M.YouTube.com/watch?v=1"))
        assertTrue(YouTubeAdBlocker.isYouTubeUrl("https://youtu.be/abc"))
        assertFalse(YouTubeAdBlocker.isYouTubeUrl("https://notyoutube.com/watch"))
        // Host matching ignores case and needs an absolute URL, so a relative path is not YouTube.
        assertFalse(YouTubeAdBlocker.isYouTubeUrl("/watch?v=1"))
        assertTrue(YouTubeAdBlocker.isYouTubeShortsUrl("https://www.youtube.com/Shorts/abc"))
        // Shorts needs a whole shorts path segment on a YouTube host.
        assertFalse(YouTubeAdBlocker.isYouTubeShortsUrl("https://www.youtube.com/shortsfoo"))
        assertFalse(YouTubeAdBlocker.isYouTubeShortsUrl("https://example.com/shorts/abc"))
    }

    @Test
    fun serviceWorkerUrlsOnYouTubeAreBlockedWithAnUncached404() {
        assertTrue(YouTubeAdBlocker.isYouTubeServiceWorkerUrl("https://www.youtube.com/sw.js?v=2"))
        assertTrue(YouTubeAdBlocker.isYouTubeServiceWorkerUrl("https://m.youtube.com/s/x/sw/main.js"))
        assertFalse(YouTubeAdBlocker.isYouTubeServiceWorkerUrl("https://example.com/sw.js"))
        // sw.js must be in the path, not in the query.
        assertFalse(YouTubeAdBlocker.isYouTubeServiceWorkerUrl("https://www.youtube.com/watch?sw.js"))
        val response = YouTubeAdBlocker.blockedServiceWorkerResponse()
        assertEquals(404, response.statusCode)
        assertEquals("no-store", response.responseHeaders["Cache-Control"])
        assertEquals(-1, response.data.read())
    }
}

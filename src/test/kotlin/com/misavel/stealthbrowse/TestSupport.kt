/*
 * Test helpers. webRequest fakes a main-frame, non-redirect request with the given URL, method and
 * gesture flag and no headers. RecordingWebView keeps each script evaluated in it.
 */
package com.misavel.stealthbrowse

import android.content.Context
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView

fun webRequest(url: String, method: String = "GET", gesture: Boolean = false) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = method
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** A WebView that keeps every script evaluated in it, in order. */
class RecordingWebView(context: Context) : WebView(context) {
    val scripts = mutableListOf<String>()

    override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps Robolectric's shadow tracking the last script and callback, which
        // the tests answer through.
        super.evaluateJavascript(script, resultCallback)
    }
}

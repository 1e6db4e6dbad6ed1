package com.galbeno.app.maps

import android.annotation.SuppressLint
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

/** Centralized trust boundary for the bundled Leaflet picker and its only public tile endpoint. */
object MapWebContent {
    const val URL = "https://appassets.androidplatform.net/assets/map/index.html"
    private const val Prefix = "/assets/map/"
    private val assets = setOf(
        "index.html", "picker.js", "picker.css", "leaflet.js", "leaflet.css", "vazir.woff2",
    )

    @SuppressLint("SetJavaScriptEnabled")
    fun configure(web: WebView, ready: () -> Unit) {
        web.settings.javaScriptEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.settings.setGeolocationEnabled(false)
        web.settings.domStorageEnabled = false
        web.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        web.settings.userAgentString = web.settings.userAgentString + " AvaBan (com.galbeno.app)"
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val uri = request.url
                // Only exact names in assets are served, so any other name under the prefix fails
                // the set lookup and falls through to the 403.
                if (uri.scheme == "https" && uri.host == "appassets.androidplatform.net" && uri.path?.startsWith(Prefix) == true) {
                    val name = uri.path!!.removePrefix(Prefix)
                    if (assets.contains(name)) {
                        val mime = when {
                            name.endsWith(".js") -> "text/javascript"
                            name.endsWith(".css") -> "text/css"
                            name.endsWith(".woff2") -> "font/woff2"
                            else -> "text/html"
                        }
                        // Fonts are binary, so no text encoding is passed for them.
                        return WebResourceResponse(mime, if (mime == "font/woff2") null else "UTF-8",
                            view.context.assets.open("map/$name"))
                    }
                }
                // Returning null lets the WebView fetch the tile itself; the regex admits only
                // paths shaped like /12/2650/1620.png.
                if (uri.scheme == "https" && uri.host == "tile.openstreetmap.org" && uri.path?.matches(Regex("/\\d+/\\d+/\\d+\\.png")) == true) return null
                // Anything not matched above gets an empty 403 instead of reaching the network.
                return WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            }
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Requiring a gesture stops page script from opening the link on its own;
                // runCatching ignores a failure such as no app being able to open it.
                if (request.hasGesture() && request.url.toString() == "https://www.openstreetmap.org/copyright") {
                    runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                }
                // Returning true cancels every navigation, so the view never leaves the picker
                // page.
                return true
            }
            override fun onPageFinished(view: WebView, url: String) { if (url == URL) ready() }
        }
    }
}

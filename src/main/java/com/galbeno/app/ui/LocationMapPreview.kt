/*
 * Shows a small map of the current point that only opens the full map when tapped. refresh builds
 * the content lazily, and only while the view is in the foreground, not closed and visible on
 * screen. It uses an installed offline map canvas when there is one and otherwise a WebView page
 * from the app assets. Later refreshes move the shown point. Leaving the foreground, going
 * off-screen or close tears the content down and restores the text placeholder.
 */
package com.galbeno.app.ui

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.galbeno.app.core.Coordinates
import com.galbeno.app.maps.MapWebContent
import com.galbeno.app.maps.OfflineMapCanvas
import com.galbeno.app.maps.OfflineMapStore
import org.json.JSONObject

class LocationMapPreview(context: Context, open: () -> Unit) : FrameLayout(context), AutoCloseable {
    private var coverage: TextView? = null
    private var web: WebView? = null
    private var offline: OfflineMapCanvas? = null
    /**
     * Set only by the page callback of the current WebView; updateWeb sends nothing before then.
     */
    private var ready = false
    /**
     * Once true, no content is loaded and no placeholder is rebuilt again.
     */
    private var closed = false
    private var foreground = false
    /**
     * Stays true until release even if the offline canvas failed and only an error text is shown.
     */
    private var loaded = false
    /**
     * Updated on every refresh, even while hidden, so a later load starts at the latest point.
     */
    private var point: Coordinates? = null
    private val visible = Rect()

    init {
        tag = "location_map_preview"
        contentDescription = AppLanguage.text(context, "home_map_hint")
        isFocusable = true
        isClickable = true
        background = NightUi.rounded(context, NightUi.raised, 18)
        clipToOutline = true
        setOnClickListener { open() }
        placeholder()
    }

    private fun placeholder() {
        removeAllViews()
        addView(TextView(context).apply {
            text = AppLanguage.text(context, "home_map_hint")
            setTextColor(NightUi.muted)
            gravity = Gravity.CENTER
            setPadding(16, 16, 16, 16)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    // The preview only opens the full map; children never receive touches.
    override fun onInterceptTouchEvent(event: MotionEvent) = true

    /**
     * Returning to the foreground does not reload anything until the next refresh.
     */
    fun setForeground(value: Boolean) {
        foreground = value
        if (!value) releaseContent()
    }

    fun refresh(value: Coordinates?) {
        // Compared before storing, so an already loaded map is moved only when the point changes.
        val pointChanged = point != value
        point = value
        if (closed || !foreground) return
        // A detached, hidden or fully off-screen view holds no map.
        if (!isShown || !getGlobalVisibleRect(visible)) {
            if (loaded) releaseContent()
            return
        }
        if (!loaded) load() else if (pointChanged) {
            offline?.showPoint(point)
            updateWeb()
        }
        // The banner shows only when an offline canvas reports the point outside its area. With
        // the web map, offline is null, so the comparison with false fails and the banner stays
        // hidden.
        coverage?.visibility = if (
            point != null && offline?.contains(point!!) == false
        ) VISIBLE else GONE
    }

    private fun load() {
        loaded = true
        removeAllViews()
        val install = OfflineMapStore(context).active()
        if (install != null) {
            // If building the canvas throws, an error text replaces the map and offline stays
            // null.
            runCatching { OfflineMapCanvas(context, install.file, point) { } }
                .onSuccess { canvas ->
                    offline = canvas
                    canvas.view.importantForAccessibility =
                        IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    addView(canvas.view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                    coverage = TextView(context).apply {
                        text = AppLanguage.text(context, "home_map_outside")
                        setTextColor(NightUi.ink)
                        setBackgroundColor(NightUi.surface)
                        setPadding(12, 12, 12, 12)
                        addView(this, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
                    }
                }
                .onFailure {
                    addView(TextView(context).apply {
                        text = AppLanguage.text(context, "offline_invalid")
                        setTextColor(NightUi.ink)
                    })
                }
            return
        }
        val view = WebView(context).also { web = it }
        view.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The identity check ignores callbacks from a WebView that was released or replaced after
        // loading began.
        MapWebContent.configure(view) { if (!closed && foreground && web === view) { ready = true; updateWeb() } }
        view.loadUrl("https://appassets.androidplatform.net/assets/map/index.html")
    }

    private fun updateWeb() {
        // Calls made before the page callback are dropped; the callback calls this again with the
        // current point.
        if (!ready) return
        val messages = JSONObject()
            .put("lang", AppLanguage.selected(context))
            .put("preview", true)
            .put("error", AppLanguage.text(context, "map_error"))
            .put("label", contentDescription)
            .put("zoomIn", AppLanguage.text(context, "map_zoom_in"))
            .put("zoomOut", AppLanguage.text(context, "map_zoom_out"))
            .put("attribution", AppLanguage.text(context, "map_attribution"))
        // Without a point this sends window.setInitial(0.0,0.0,false,{...}); for a point at 48.1,
        // 11.5 it sends window.setInitial(48.1,11.5,true,{...}).
        web?.evaluateJavascript(
            "window.setInitial(${point?.latitude ?: 0.0},${point?.longitude ?: 0.0},${point != null},$messages)",
            null,
        )
    }

    /**
     * Resetting loaded lets the next visible foreground refresh build fresh content.
     */
    private fun releaseContent() {
        ready = false
        loaded = false
        coverage = null
        web?.let { removeView(it); it.stopLoading(); it.onPause(); it.destroy() }
        web = null
        offline?.let { removeView(it.view); it.close() }
        offline = null
        if (!closed) placeholder()
    }

    /**
     * closed is set first so that releaseContent skips the placeholder and later refresh calls
     * return early.
     */
    override fun close() {
        closed = true
        foreground = false
        releaseContent()
    }
}

/*
 * Lets the user pick one point on a map and returns it to the caller as latitude and longitude
 * extras with RESULT_OK. When OfflineMapStore reports an active map, an OfflineMapCanvas with zoom
 * buttons is shown; otherwise a WebView page reports picks through the MapBridge interface. Both
 * paths write the shared `selected` field and then call updateSelection, which refreshes the
 * coordinate text and enables Save only while a point exists. The starting point comes from saved
 * state or the launching intent, and the `closing` flag set in onDestroy stops late web callbacks
 * from touching the torn-down activity.
 */
package com.galbeno.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowInsets
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.galbeno.app.core.Coordinates
import com.galbeno.app.maps.MapWebContent
import com.galbeno.app.maps.OfflineMapCanvas
import com.galbeno.app.maps.OfflineMapStore

import org.json.JSONObject

class MapPickerActivity : Activity() {
    private var web: WebView? = null
    private var offline: OfflineMapCanvas? = null
    /**
     * Null until a valid point is known; Save stays disabled while it is null.
     */
    private var selected: Coordinates? = null
    /**
     * Checked by the page-ready block and by the bridge's posted runnable, so neither updates
     * views after onDestroy has begun.
     */
    private var closing = false
    private lateinit var coordinates: TextView
    private lateinit var save: Button
    private var mapFileAtOpen: String? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // A non-null saved state replaces the intent extras entirely, so a point picked before
        // recreation wins over the caller's starting point.
        val saved = state ?: intent.extras
        // Both keys are required because getDouble would silently return 0.0 for a missing key; a
        // value that makes the Coordinates constructor throw leaves selected null.
        if (saved?.containsKey(LAT) == true && saved.containsKey(LON)) {
            selected = runCatching { Coordinates(saved.getDouble(LAT), saved.getDouble(LON)) }.getOrNull()
        }
        val map = OfflineMapStore(this).active()
        // Remembered so that onResume can detect a switch of the active offline map.
        mapFileAtOpen = map?.file?.name
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(NightUi.surface)
            // Pads the root by the system bars and display cutout so the buttons stay clear of
            // them; API 30+ reads typed insets, and older versions fall back to the deprecated
            // fields.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= 30) {
                    val bars = insets.getInsets(
                        WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()
                    )
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else @Suppress("DEPRECATION") view.setPadding(
                    insets.systemWindowInsetLeft, insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight, insets.systemWindowInsetBottom
                )
                insets
            }
        }
        // Local helper so that sizes read as 18.dp() through NightUi.dp.
        fun Int.dp() = NightUi.dp(this@MapPickerActivity, this)
        root.addView(TextView(this).apply {
            text = t(if (map == null) "map_instructions" else "offline_instructions")
            textSize = 17f
            setTextColor(NightUi.ink)
            setPadding(18.dp(), 18.dp(), 18.dp(), 8.dp())
            NightUi.heading(this, NightUi.Icon.MAP)
        })
        coordinates = TextView(this).apply {
            setTextColor(NightUi.ink)
            setPadding(18.dp(), 4.dp(), 18.dp(), 4.dp())
        }
        root.addView(coordinates)
        root.addView(TextView(this).apply {
            text = t(if (map == null) "map_disclosure" else "offline_picker_hint")
            setTextColor(NightUi.muted)
            setPadding(18.dp(), 0, 18.dp(), 12.dp())
        })
        // Height 0 with weight 1 makes the map take all space left over by the text rows and
        // buttons.
        if (map == null) {
            web = WebView(this)
            root.addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        } else {
            // If the canvas constructor throws, offline stays null and the offline_invalid text
            // below takes the map's space; taps on the canvas store the point and refresh the UI.
            offline = runCatching {
                OfflineMapCanvas(this, map.file, selected) { selected = it; updateSelection() }
            }.getOrNull()
            offline?.let { canvas ->
                val frame = FrameLayout(this)
                frame.addView(canvas.view, FrameLayout.LayoutParams(-1, -1))
                val zoom = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    // One button per pair; the new level is clamped to 3..20, so + at 20 stays 20
                    // and − at 3 stays 3.
                    listOf("+" to 1, "−" to -1).forEach { (label, delta) ->
                        addView(Button(context).apply {
                            text = label
                            textSize = 24f
                            contentDescription = t(if (delta > 0) "map_zoom_in" else "map_zoom_out")
                            NightUi.styleButton(this)
                            // Clears any compound drawables so the button shows only its +/−
                            // label.
                            setCompoundDrawablesRelative(null, null, null, null)
                            setOnClickListener {
                                canvas.view.model.mapViewPosition.apply {
                                    setZoomLevel((zoomLevel + delta).coerceIn(3, 20).toByte(), false)
                                }
                            }
                        }, LinearLayout.LayoutParams(54.dp(), 54.dp()))
                    }
                }
                frame.addView(zoom, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
                    setMargins(8.dp(), 8.dp(), 8.dp(), 8.dp())
                })
                root.addView(frame, LinearLayout.LayoutParams(-1, 0, 1f))
            }
            if (offline == null) root.addView(TextView(this).apply {
                text = t("offline_invalid")
                setTextColor(NightUi.ink)
            }, LinearLayout.LayoutParams(-1, 0, 1f))
            root.addView(TextView(this).apply {
                text = t("offline_attribution")
                textSize = 11f
                setTextColor(NightUi.muted)
                setPadding(12.dp(), 4.dp(), 12.dp(), 4.dp())
            })
        }
        root.addView(
            Button(this).apply {
                text = t("offline_title")
                NightUi.styleButton(this, false, NightUi.Icon.MAP)
                // After returning from OfflineMapsActivity, onResume recreates this screen if the
                // active map changed.
                setOnClickListener {
                    startActivity(Intent(this@MapPickerActivity, OfflineMapsActivity::class.java))
                }
            }
        )
        save = Button(this).apply {
            text = t(if (intent.getBooleanExtra("report_picker", false)) "report_confirm_location" else "map_save")
            NightUi.styleButton(this, true, NightUi.Icon.CHECK)
            setOnClickListener {
                // Does nothing when no point is selected.
                selected?.let {
                    setResult(RESULT_OK, Intent().putExtra(LAT, it.latitude).putExtra(LON, it.longitude))
                    finish()
                }
            }
        }
        root.addView(
            save,
            LinearLayout.LayoutParams(-1, -2).apply {
                marginStart = 16.dp(); marginEnd = 16.dp(); topMargin = 8.dp()
            }
        )
        root.addView(LinearLayout(this).apply {
            setPadding(16.dp(), 0, 16.dp(), 8.dp())
            addView(
                Button(context).apply {
                    text = t("retry")
                    NightUi.styleButton(this, icon = NightUi.Icon.REFRESH)
                    setOnClickListener {
                        // evaluateJavascript returns Unit, so the elvis branch repaints the
                        // offline view only when there is no WebView; the script calls retryTiles
                        // only if the page defines it.
                        web?.evaluateJavascript("window.retryTiles && window.retryTiles()", null)
                            ?: offline?.view?.repaint()
                    }
                },
                LinearLayout.LayoutParams(0, -2, 1f).apply {
                    marginEnd = 8.dp()
                }
            )
            addView(
                Button(context).apply {
                    text = t("cancel")
                    NightUi.styleButton(this)
                    setOnClickListener { finish() }
                },
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        })
        setContentView(root)
        // Must come after coordinates and save are assigned, since updateSelection reads both
        // lateinit fields.
        updateSelection()
        if (map != null) return
        // Reaching here means map was null, so the WebView was created above and the assertion
        // holds.
        val webView = web!!
        // Registered before loadUrl so the page can call it as soon as it runs.
        webView.addJavascriptInterface(MapBridge(), "AvaBanMap")
        MapWebContent.configure(webView) {
            if (!closing) {
                val point = selected
                val strings = JSONObject()
                    .put("lang", AppLanguage.selected(this))
                    .put("error", t("map_error"))
                    .put("label", t("map_choose"))
                    .put("zoomIn", t("map_zoom_in"))
                    .put("zoomOut", t("map_zoom_out"))
                    .put("attribution", t("map_attribution"))
                // With no point this sends setInitial(0.0,0.0,false,{...}); the false flag tells
                // the page the zeros are not a real selection, and the JSONObject prints as an
                // object literal.
                webView.evaluateJavascript(
                    "window.setInitial(${point?.latitude ?: 0.0}," +
                        "${point?.longitude ?: 0.0}," +
                        "${point != null},$strings)", null
                )
            }
        }
        webView.loadUrl("https://appassets.androidplatform.net/assets/map/index.html")
    }

    private fun t(key: String) = AppLanguage.text(this, key)

    private fun updateSelection() {
        coordinates.text = selected?.let { AppLanguage.coordinates(it.latitude, it.longitude) } ?: t("map_unselected")
        save.isEnabled = selected != null
    }

    override fun onSaveInstanceState(out: Bundle) {
        // Nothing is written when no point exists, and onCreate then restores none, because the
        // non-null bundle hides the intent extras.
        selected?.let { out.putDouble(LAT, it.latitude); out.putDouble(LON, it.longitude) }
        super.onSaveInstanceState(out)
    }

    override fun onResume() {
        super.onResume()
        // recreate rebuilds the screen for the newly active map; return skips resuming views that
        // are about to be discarded.
        if (OfflineMapStore(this).active()?.file?.name != mapFileAtOpen) { recreate(); return }
        // Resumes the offline layers paused in onPause.
        offline?.view?.layerManager?.proceed()
        web?.onResume()
    }

    override fun onPause() {
        offline?.view?.layerManager?.pause()
        web?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        closing = true
        // Loading stops and the bridge is removed before destroy, so the page can no longer call
        // into this activity.
        web?.apply { stopLoading(); removeJavascriptInterface("AvaBanMap"); destroy() }
        // Nulling the field keeps onResume, onPause and Retry from reaching the closed canvas.
        offline?.close(); offline = null
        super.onDestroy()
    }

    // Receives the point chosen on the web map; called from a JavaScript thread.
    inner class MapBridge {
        @JavascriptInterface
        fun selected(latitude: Double, longitude: Double) {
            // Points that Coordinates rejects are dropped silently.
            val point = runCatching { Coordinates(latitude, longitude) }.getOrNull() ?: return
            // Views may only be changed on the UI thread; closing is checked again there because
            // the activity can be destroyed before the runnable runs.
            runOnUiThread {
                if (!closing) {
                    selected = point
                    updateSelection()
                }
            }
        }
    }

    /**
     * Shared keys for the intent input, the result intent and the saved state.
     */
    companion object { const val LAT = "latitude"; const val LON = "longitude" }
}

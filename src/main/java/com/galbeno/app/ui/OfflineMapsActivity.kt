/*
 * Shows the offline map regions from OfflineMapCatalog, each on a card with download, select,
 * preview and delete actions backed by OfflineMapStore. onCreate builds a fixed shell of a back
 * button, a heading and a scrolling body, and render fills that body from the current store state.
 * While the screen is resumed, a one-second tick calls refresh. Refresh asks the store to
 * reconcile, rebuilds the body only when a state signature changes, and then updates the progress
 * bar and status line. Every action changes the store, clears renderedSignature and calls refresh,
 * so the cards are rebuilt at once.
 */
package com.galbeno.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.content.Context

import com.galbeno.app.maps.MapRegion
import com.galbeno.app.maps.OfflineMapCatalog
import com.galbeno.app.maps.OfflineMapStore

class OfflineMapsActivity : Activity() {
    /**
     * Main-looper handler that runs the repeating tick on the UI thread, where views may be
     * touched.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var store: OfflineMapStore
    private lateinit var body: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    /**
     * Signature of the last rendered state; an empty value makes the next refresh rebuild the
     * body.
     */
    private var renderedSignature = ""

    private fun t(key: String, vararg args: Any) = AppLanguage.text(this, key, *args)
    private fun dp(v: Int) = NightUi.dp(this, v)

    override fun attachBaseContext(base: Context) { super.attachBaseContext(AppLanguage.wrap(base)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = OfflineMapStore(applicationContext)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(NightUi.background)
            // Left-to-right only when the selected language is "en"; every other language gets
            // right-to-left.
            layoutDirection = if (AppLanguage.selected(this@OfflineMapsActivity) == "en") View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL
            // Pads the root by the system bar insets so that no content sits under the bars; the
            // insets are returned unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= 30) {
                    val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
                }
                insets
            }
        }
        root.addView(Button(this).also { it.text = t("back"); NightUi.styleButton(it); it.setOnClickListener { finish() } })
        root.addView(label(t("offline_title"), 20f).also { NightUi.heading(it, NightUi.Icon.MAP) })
        val scroll = ScrollView(this)
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(24)) }
        scroll.addView(body)
        // Zero height with weight 1 makes the scroll view take all the space left below the back
        // button and heading.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        render()
    }

    private fun label(value: String, size: Float = 14f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(NightUi.ink); setPadding(dp(8), dp(8), dp(8), dp(8))
    }

    private fun button(parent: LinearLayout, key: String, icon: NightUi.Icon, action: () -> Unit) = Button(this).also {
        it.text = t(key); NightUi.styleButton(it, false, icon); it.setOnClickListener { action() }
        parent.addView(it)
    }

    /**
     * Recreates status and progress along with every card, so refresh must write to them only
     * after any render it triggers, which it does.
     */
    private fun render() {
        body.removeAllViews()
        body.addView(label(t("offline_hint")))
        body.addView(label(t("offline_catalog_hint")))
        status = label("")
        body.addView(status)
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        body.addView(progress)
        if (store.downloading) button(body, "offline_cancel", NightUi.Icon.CLOSE) { store.cancel(); renderedSignature = ""; refresh() }
        // Selecting the empty id switches back to the online map, and this button appears only
        // while an offline region is active.
        if (store.activeId.isNotEmpty()) button(body, "offline_use_online", NightUi.Icon.MAP) { store.select(""); renderedSignature = ""; refresh() }
        OfflineMapCatalog.regions.forEach { region ->
            val installed = store.installed(region)
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(8), dp(14), dp(10))
                background = NightUi.rounded(this@OfflineMapsActivity, NightUi.surface, 22)
            }
            body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
            card.addView(label(t(region.titleKey), 18f))
            // The MiB estimate becomes bytes in Long arithmetic, so 300 gives 314,572,800 with no
            // Int overflow.
            card.addView(label(if (installed == null)
                t("offline_estimated_size", Formatter.formatFileSize(this, region.estimatedMiB * 1024L * 1024))
            else t("offline_installed_size", Formatter.formatFileSize(this, installed.bytes))))
            if (installed != null) {
                // The label reads selected for the active region, and the button is disabled so it
                // cannot be selected twice.
                button(card, if (store.activeId == region.id) "offline_selected" else "offline_select", NightUi.Icon.CHECK) {
                    store.select(region.id); renderedSignature = ""; refresh()
                }.isEnabled = store.activeId != region.id
                // Makes the region active before starting MapPickerActivity.
                button(card, "offline_preview", NightUi.Icon.MAP) {
                    store.select(region.id)
                    startActivity(Intent(this@OfflineMapsActivity, MapPickerActivity::class.java))
                }
                button(card, "offline_delete", NightUi.Icon.TRASH) {
                    AlertDialog.Builder(this@OfflineMapsActivity)
                        .setTitle(t("offline_delete"))
                        .setMessage(t("offline_delete_confirm", t(region.titleKey)))
                        .setPositiveButton(t("delete")) { _, _ -> runCatching { store.delete(region) }.onFailure(::showError); renderedSignature = ""; refresh() }
                        .setNegativeButton(t("cancel"), null).showStyled()
                }
            }
            // Disabled while any download runs, so this screen can start only one download at a
            // time.
            button(card, if (installed == null) "offline_download" else "offline_update", NightUi.Icon.SAVE) { confirm(region) }.isEnabled = !store.downloading
        }
        body.addView(label(t("offline_attribution"), 12f))
    }

    private fun confirm(region: MapRegion) {
        // The Wi-Fi checkbox starts checked, and its state goes to store.begin as the second
        // argument.
        val checkbox = CheckBox(this).apply { text = t("offline_wifi"); isChecked = true; setTextColor(NightUi.ink) }
        AlertDialog.Builder(this).setTitle(t(region.titleKey))
            .setMessage(t("offline_download_confirm", Formatter.formatFileSize(this, region.estimatedMiB * 1024L * 1024)))
            .setView(checkbox)
            .setPositiveButton(t("offline_download")) { _, _ -> runCatching { store.begin(region, checkbox.isChecked) }.onFailure(::showError); renderedSignature = ""; refresh() }
            .setNegativeButton(t("cancel"), null).showStyled()
    }

    private fun showError(error: Throwable) {
        // A UiFailure supplies its own text key; any other error shows the generic failure text.
        val key = (error as? UiFailure)?.key ?: "offline_failed"
        Toast.makeText(this, t(key), Toast.LENGTH_LONG).show()
    }

    private val tick = object : Runnable {
        // Reschedules itself after each run, so refresh repeats about every second until onPause
        // removes it.
        override fun run() { refresh(); main.postDelayed(this, 1_000L) }
    }

    private fun refresh() {
        store.reconcileAsync()
        // If reading progress throws, this is treated the same as no download in progress.
        val download = runCatching { store.progress() }.getOrNull()
        // Fingerprint of state that changes the card layout. The whole list is rebuilt only when
        // this changes. Setting renderedSignature to "" forces a rebuild on the next refresh.
        val signature = store.activeId + store.allInstalled().joinToString { it.sha256 } + store.downloading + store.errorKey
        if (signature != renderedSignature) {
            renderedSignature = signature
            render()
        }
        progress.visibility = if (download == null) View.GONE else View.VISIBLE
        // Indeterminate when nothing is running, the total is unknown, or the download has
        // succeeded (shown as verifying).
        progress.isIndeterminate = download == null || download.total <= 0 || download.status == DownloadManager.STATUS_SUCCESSFUL
        // With received 25,000,000 of total 100,000,000, this gives 25; the result is clamped to
        // 0..100.
        if (download != null && download.total > 0) progress.progress = (download.received * 100 / download.total).toInt().coerceIn(0, 100)
        // Order matters: download state comes first, then a stored error, then the active region,
        // then the hint.
        status.text = when {
            download?.status == DownloadManager.STATUS_SUCCESSFUL -> t("offline_verifying")
            download?.status == DownloadManager.STATUS_PAUSED || download?.status == DownloadManager.STATUS_PENDING -> t("offline_waiting")
            // A dash stands in for the size when the total is not yet known.
            download != null -> t("offline_progress", Formatter.formatFileSize(this, download.received),
                if (download.total > 0) Formatter.formatFileSize(this, download.total) else "—")
            store.errorKey != null -> t(store.errorKey!!)
            store.active() != null -> t("offline_active", t(store.active()!!.region.titleKey))
            else -> t("offline_choose_hint")
        }
    }

    /**
     * The tick is posted on resume, so the screen refreshes right away and keeps refreshing while
     * visible.
     */
    override fun onResume() { super.onResume(); main.post(tick) }
    /**
     * The tick is removed before super.onPause, so refresh never runs while the screen is paused.
     */
    override fun onPause() { main.removeCallbacks(tick); super.onPause() }
}

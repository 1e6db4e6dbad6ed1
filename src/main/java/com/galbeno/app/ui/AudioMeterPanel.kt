/*
 * Shows live microphone readings polled from MonitorRuntime: a quality label with the recent peak,
 * an EqualizerView bar graph, the current level, and a raised card with the five-second mean and a
 * collection status. The tick Runnable calls refresh every 100 ms while the panel is attached and
 * its window is visible. The attach, detach and window-visibility callbacks start and stop that
 * loop. The constructor also calls refresh once, so the texts are filled before the first tick.
 */
package com.galbeno.app.ui

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galbeno.app.service.MonitorRuntime
import java.util.Locale

internal class AudioMeterPanel(context: Context) : LinearLayout(context) {
    private val liveLevel = text(12f, NightUi.muted).apply { tag = "audio_meter_live" }
    private val quality = text(13f, NightUi.accent)
    private val peak = text(13f, Color.rgb(255, 199, 135)).apply { tag = "audio_meter_peak" }
    private val mean = text(23f, NightUi.ink).apply { tag = "audio_meter_average" }
    private val collection = text(12f, NightUi.muted)
    private var attached = false
    /**
     * The loop stops rescheduling itself once the panel is detached or its window is hidden, and
     * only the callbacks below start it again. While an ancestor hides the panel (isShown false),
     * it keeps polling but skips refresh.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!attached || windowVisibility != View.VISIBLE) return
            if (isShown) refresh()
            postDelayed(this, 100)
        }
    }

    init {
        orientation = VERTICAL
        // Any selected language other than "en" lays the panel out right to left.
        layoutDirection = if (AppLanguage.selected(context) == "en") {
            LAYOUT_DIRECTION_LTR
        } else {
            LAYOUT_DIRECTION_RTL
        }
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(quality, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(peak, LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        addView(EqualizerView(context).apply { contentDescription = t("audio_meter_scale") },
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(146)))
        addView(liveLevel)
        addView(text(11f, NightUi.muted).apply { this.text = t("audio_meter_scale") })
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            background = NightUi.rounded(context, NightUi.raised, 18)
            setPadding(dp(14), dp(9), dp(14), dp(9))
            addView(text(13f, NightUi.muted).apply { text = t("audio_meter_average") })
            addView(mean)
            addView(text(11f, NightUi.muted).apply { text = t("audio_meter_unit") })
            addView(collection)
        }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        refresh()
    }

    private fun dp(value: Int) = NightUi.dp(context, value)
    private fun t(key: String, vararg arguments: Any) = AppLanguage.text(context, key, *arguments)

    /**
     * Formats with one decimal in the selected language's locale, so -23.456 becomes -23.5 with
     * that locale's digits and separator. It wraps the result in Unicode left-to-right isolate
     * marks so the minus sign and digits keep their order inside right-to-left text.
     */
    private fun number(value: Double): String {
        val text = String.format(
            Locale.forLanguageTag(AppLanguage.selected(context)), "%.1f", value)
        return "\u2066$text\u2069"
    }

    private fun text(size: Float, color: Int) = TextView(context).apply {
        textSize = size
        setTextColor(color)
        setPadding(0, dp(3), 0, dp(3))
    }

    internal fun refresh(nowMs: Long = SystemClock.elapsedRealtime()) {
        val levels = MonitorRuntime.audioLevels
        // A reading counts only while monitoring, with the microphone not silenced and levels
        // fresh at nowMs; otherwise every field shows its waiting text. The !! calls below rely on
        // rmsDb being non-null whenever this is true.
        val active = MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING &&
            !MonitorRuntime.microphoneSilenced && levels.fresh(nowMs)
        liveLevel.text = if (active) t("audio_meter_db", number(levels.rmsDb!!)) else "—"
        quality.text = t(if (active) levels.qualityKey else "audio_meter_waiting")
        // A level at or above -6 turns the quality label danger-coloured: -5.2 does, while -6.1
        // keeps the accent colour.
        quality.setTextColor(if (active && levels.rmsDb!! >= -6) NightUi.danger else NightUi.accent)
        peak.text = if (active && levels.peakDb != null) {
            t("audio_meter_peak", number(levels.peakDb))
        } else ""
        peak.alpha = if (active) levels.peakAlpha(nowMs) else 0f
        mean.text = if (active && levels.meanFiveSecondsDb != null) {
            number(levels.meanFiveSecondsDb)
        } else "—"
        mean.contentDescription = if (active && levels.meanFiveSecondsDb != null) {
            t("audio_meter_db", number(levels.meanFiveSecondsDb))
        } else "—"
        collection.text = when {
            !active -> t("audio_meter_waiting")
            // Until a five-second mean exists, shows the collected amount as samples divided by
            // 16,000, so 24,000 samples reads 1.5.
            levels.meanFiveSecondsDb == null -> t(
                "audio_meter_collecting", number(levels.collectedSamples / 16_000.0))
            else -> t("audio_meter_average_hint")
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Clears any queued tick first, so repeated visibility changes never leave two loops
        // posted.
        removeCallbacks(tick)
        if (attached && visibility == View.VISIBLE) post(tick)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        post(tick)
    }

    override fun onDetachedFromWindow() {
        attached = false
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }
}

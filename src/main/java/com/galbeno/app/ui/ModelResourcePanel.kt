/*
 * Builds a scrolling-free diagnostics column that shows one card per model with its status, latest
 * run, observation coverage, run and CPU history, memory figures and two trend charts. Data comes
 * from the injected source, which defaults to ModelResourceMetrics.snapshot. Each call to refresh
 * pulls fresh summaries and is throttled to one call per two seconds unless forced. Cards are
 * rebuilt only when the ordered list of model ids changes. Otherwise refresh rewrites the texts
 * and chart series of the existing cards in place.
 */
package com.galbeno.app.ui

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galbeno.app.core.ModelResourceWindow
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.ml.ModelResourceMetrics
import java.util.Locale

/** Diagnostics panel: one card per model, with its run, CPU and memory history. */
class ModelResourcePanel(
    context: Context,
    private val source: () -> List<ModelResourceWindow.Summary> = ModelResourceMetrics::snapshot,
) : LinearLayout(context) {
    /**
     * Keeps the child views that refresh rewrites on every pass, plus the container view that is
     * removed when the cards are rebuilt.
     */
    private data class Card(
        val view: LinearLayout,
        val status: TextView,
        val instant: TextView,
        val history: TextView,
        val memory: TextView,
        val coverage: TextView,
        val busy: TrendView,
        val cpu: TrendView,
    )

    /**
     * Keyed by model id; its insertion order follows the summary order, which the rebuild check in
     * refresh compares against.
     */
    private val cards = LinkedHashMap<String, Card>()
    private val empty = text(t("model_resources_empty"))
    /**
     * Long.MIN_VALUE marks a panel that has never refreshed, so the throttle cannot skip the first
     * call.
     */
    private var lastRefresh = Long.MIN_VALUE

    init {
        orientation = VERTICAL
        addView(text(t("model_resources"), 18f, NightUi.ink).also { NightUi.heading(it, NightUi.Icon.CHIP) })
        addView(text(t("model_resources_hint"), 12f))
        addView(empty)
        // Forced so the cards are built at construction time whatever the throttle state.
        refresh(true)
    }

    private fun t(key: String, vararg args: Any) = AppLanguage.text(context, key, *args)
    private fun dp(value: Int) = NightUi.dp(context, value)
    /**
     * Null becomes a dash; otherwise the value is formatted with the given number of decimals in
     * the app's selected language, e.g. 12.345 with one digit gives 12.3, using that locale's
     * decimal separator.
     */
    private fun number(value: Double?, digits: Int = 1) = value?.let {
        String.format(AppLanguage.selected(context).let(Locale::forLanguageTag), "%.${digits}f", it)
    } ?: "—"

    private fun text(value: String, size: Float = 13f, color: Int = NightUi.muted) =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            setPadding(0, dp(5), 0, dp(5))
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG
        }

    fun refresh(force: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // A non-forced call within 2000 ms of the last one does nothing; e.g. last refresh at
        // 10000, now 11500, so it is skipped.
        if (!force && lastRefresh != Long.MIN_VALUE && now - lastRefresh < 2_000L) return
        lastRefresh = now
        val summaries = source()
        empty.visibility = if (summaries.isEmpty()) VISIBLE else GONE
        // The lists are compared in order, so a reordering also causes a full rebuild; each new
        // card is appended below the header texts, and its index picks its colour.
        if (cards.keys.toList() != summaries.map { it.id }) {
            cards.values.forEach { removeView(it.view) }
            cards.clear()
            summaries.forEachIndexed { index, summary -> cards[summary.id] = card(summary.id, index) }
        }
        summaries.forEach { summary ->
            val card = cards.getValue(summary.id)
            // Inactive takes precedence; an active model shows running only when runningMs is
            // present, otherwise waiting.
            card.status.text = when {
                !summary.active -> t("model_resources_inactive")
                summary.runningMs != null -> t("model_resources_running", number(summary.runningMs))
                else -> t("model_resources_waiting")
            }
            card.status.setTextColor(if (summary.active) NightUi.accent else NightUi.muted)
            card.instant.text = summary.current?.let {
                // endNs is divided down to milliseconds and subtracted from elapsedRealtime,
                // clamped at zero, then shown in seconds; e.g. now 50000 and endNs 47,500,000,000
                // gives 2500 ms, shown as 2.5.
                val age = ((now - it.endNs / 1_000_000).coerceAtLeast(0) / 1_000.0)
                t("model_resources_current", number(it.durationMs), number(it.cpuPercent), number(age))
            } ?: t("model_resources_no_current")
            // Less than 15 minutes observed counts as partial coverage
            card.coverage.text = if (summary.observedMs < 900_000L) {
                // Observed time is shown in minutes, e.g. 450000 ms gives 7.5.
                t("model_resources_partial", number(summary.observedMs / 60_000.0))
            } else t("model_resources_full")
            // Two lines, run history and CPU history, are joined into one text view; totalMs is
            // shown divided by 1000.
            card.history.text = listOf(
                t("model_resources_history", number(summary.runs.toDouble(), 0), number(summary.failures.toDouble(), 0),
                    number(summary.meanMs), number(summary.p95Ms), number(summary.peakMs),
                    number(summary.totalMs / 1_000), number(summary.dutyPercent)),
                t("model_resources_cpu_history", number(summary.cpuWindowPercent), number(summary.meanCpuPercent), number(summary.peakCpuPercent)),
            ).joinToString("\n")
            // Only show the last memory sample while active and at most 10 s old
            val fresh = summary.lastMemory?.takeIf {
                // A sample whose timestamp lies ahead of now gives a negative difference and is
                // also dropped, so the current PSS shows a dash.
                summary.active && now - it.atNs / 1_000_000 in 0L..10_000L
            }
            card.memory.text = t("model_resources_memory",
                number(fresh?.appPssMb), number(summary.meanMemoryMb), number(summary.peakMemoryMb), number(summary.memorySamples.toDouble(), 0))
            // Both charts plot the same chart points on shared timestamps, one with busy
            // percentage and one with CPU percentage.
            card.busy.timestamps = summary.chart.map { it.atMs }
            card.busy.values = summary.chart.map { it.busyPercent }
            card.cpu.timestamps = summary.chart.map { it.atMs }
            card.cpu.values = summary.chart.map { it.cpuPercent }
        }
    }

    /**
     * Builds a card for one model id, attaches it at the bottom of the panel, and returns handles
     * to the views that refresh updates.
     */
    private fun card(id: String, index: Int): Card {
        val colors = listOf(NightUi.accent, Color.rgb(110, 221, 181), Color.rgb(185, 163, 255),
            Color.rgb(255, 194, 122), Color.rgb(242, 148, 175))
        // The colour cycles through the five entries, e.g. index 6 uses colors[1].
        val color = colors[index % colors.size]
        val view = LinearLayout(context).apply {
            orientation = VERTICAL
            tag = "model_resource_$id"
            background = NightUi.rounded(context, NightUi.raised, 20)
            setPadding(dp(14), dp(10), dp(14), dp(12))
        }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).also { it.topMargin = dp(12) })
        // Models missing from ModelCatalog are titled by their raw id and get no description line.
        val spec = ModelCatalog.all.firstOrNull { it.id == id }
        view.addView(text(spec?.name ?: id, 17f, color))
        if (ModelCatalog.all.any { it.id == id }) view.addView(text(AnalysisPresentation.model(context, id), 12f))
        val status = text(""); view.addView(status)
        view.addView(text(t("model_resources_now"), 15f, NightUi.ink))
        val instant = text(""); view.addView(instant)
        val coverage = text("", 13f, color); view.addView(coverage)
        val history = text(""); view.addView(history)
        val memory = text("", 12f); view.addView(memory)
        view.addView(text(t("model_resources_busy_chart"), 12f, color))
        // The busy chart takes the card's colour, while the CPU chart below always uses the accent
        // colour; otherwise both are configured the same.
        val busy = TrendView(context, color, 100.0).apply {
            gapLimitMs = 20_000L
            contentDescription = t("model_resources_busy_chart")
        }
        view.addView(busy, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        view.addView(text(t("model_resources_cpu_chart"), 12f, NightUi.accent))
        val cpu = TrendView(context, NightUi.accent, 100.0).apply {
            gapLimitMs = 20_000L
            contentDescription = t("model_resources_cpu_chart")
        }
        view.addView(cpu, LayoutParams(LayoutParams.MATCH_PARENT, dp(48)))
        view.addView(text(t("model_resources_chart_range"), 11f))
        return Card(view, status, instant, history, memory, coverage, busy, cpu)
    }
}

/*
 * Builds a vertical dashboard of cards showing device health, audio monitoring state, inference
 * timing and hardware capacity results, and rewrites their text from shared singletons whenever
 * refresh() is called. The cards appear in the order they are added to the panel. Only the
 * capacity card is moved afterwards, depending on capacityFirst. The panel does not refresh
 * itself; init calls refresh() once, the benchmark start button calls it again, and any other
 * updates depend on callers calling refresh(). Benchmark result rows are rebuilt only when the
 * result object changes; every other view is rewritten on each refresh.
 */
package com.galbeno.app.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.galbeno.app.core.BatteryEstimate
import com.galbeno.app.data.AppSettings
import com.galbeno.app.health.DeviceHealth
import com.galbeno.app.health.HardwareBenchmark
import com.galbeno.app.ml.InferenceMetrics
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.service.MonitorRuntime
import com.galbeno.app.service.ProtectionStatus

import java.util.Locale

/**
 * When capacityFirst is false, the capacity card is created first but moved to the bottom at the
 * end of init.
 */
class HealthPanel @JvmOverloads constructor(
    context: Context,
    private val capacityFirst: Boolean = false
) : LinearLayout(context) {
    /**
     * Pairs the large value text of a metric card with its trend chart, so refresh() can update
     * both together.
     */
    private data class Metric(val value: TextView, val chart: TrendView)

    private fun t(key: String, vararg args: Any) = AppLanguage.text(context, key, *args)

    private val battery: Metric
    private val cpu: Metric
    private val memory: Metric
    private val heat: Metric
    private val summary: TextView
    private val processing: TextView
    private val audio: TextView
    private val modelResources: ModelResourcePanel
    private val batear: TextView
    private val capacityStatus: TextView
    private val savedTime: TextView
    private val run: Button
    private val cancel: Button
    private val results: LinearLayout
    /**
     * Holds the benchmark result that was last turned into rows, so refresh() can skip rebuilding
     * them when HardwareBenchmark.result still compares equal.
     */
    private var lastResult: Any? = null
    /**
     * The current horizontal row that metric cards go into; metricCount's parity decides when
     * metric() starts a new one.
     */
    private var metricRow: LinearLayout? = null
    private var metricCount = 0

    /**
     * Formats with the locale of the selected app language and shows a dash for null; for example,
     * 3.14159 with digits 3 becomes "3.142" in a locale that uses a period.
     */
    private fun number(value: Double?, digits: Int = 1) =
        value?.let { "%.${digits}f".format(Locale.forLanguageTag(AppLanguage.selected(context)), it) } ?: "—"

    private fun dp(value: Int) = NightUi.dp(context, value)

    /**
     * FIRST_STRONG lets each label take its direction from its first strong character, so
     * mixed-language strings lay out correctly.
     */
    private fun text(
        value: String,
        size: Float = 14f,
        color: Int = NightUi.muted
    ): TextView = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(color)
        setPadding(0, dp(4), 0, dp(4))
        textDirection = View.TEXT_DIRECTION_FIRST_STRONG
    }

    /**
     * Creates a titled card and adds it to the panel straight away, then returns it for the caller
     * to fill, so the order of box() calls is the on-screen order.
     */
    private fun box(
        title: String,
        icon: NightUi.Icon = NightUi.Icon.HEALTH
    ): LinearLayout = LinearLayout(context).apply {
        orientation = VERTICAL
        background = NightUi.rounded(context, NightUi.surface)
        setPadding(dp(18), dp(16), dp(18), dp(16))
        addView(text(title, 18f, NightUi.ink).also { NightUi.heading(it, icon) })
    }.also {
        addView(it, LayoutParams(-1, -2).apply { bottomMargin = dp(16) })
    }

    private fun metric(
        title: String,
        color: Int,
        ceiling: Double?,
        icon: NightUi.Icon
    ): Metric {
        // Metrics are laid out two per row; a new row starts on every even card.
        if (metricCount % 2 == 0) {
            metricRow = LinearLayout(context).apply {
                orientation = HORIZONTAL
                isBaselineAligned = false
            }
            addView(metricRow, LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
        }
        val card = LinearLayout(context).apply {
            orientation = VERTICAL
            background = NightUi.rounded(context, NightUi.surface)
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }
        // metricRow is non-null here because the first call, with metricCount 0, always creates a
        // row. Width 0 with weight 1 splits the row evenly, and only the left (even) card gets the
        // gap on its end side.
        metricRow!!.addView(card, LayoutParams(0, -2, 1f).apply {
            if (metricCount % 2 == 0) marginEnd = dp(10)
        })
        // minLines 2 keeps one-line and two-line titles the same height, so values and charts in a
        // row line up.
        card.addView(text(t(title), 13f, NightUi.ink).apply {
            minLines = 2
            compoundDrawablePadding = dp(5)
            setCompoundDrawablesRelative(NightUi.icon(context, icon, color, 18), null, null, null)
        })
        val value = text("—", 20f, color).apply {
            setTypeface(typeface, Typeface.BOLD)
            minLines = 2
        }
        card.addView(value)
        // The ceiling is passed straight to TrendView; it is 100 for the two percentages, 60 for
        // temperature and null for memory.
        val chart = TrendView(context, color, ceiling).apply {
            contentDescription = t(title) + " · " + t("health_history")
        }
        card.addView(chart, LayoutParams(-1, dp(42)))
        metricCount++
        return Metric(value, chart)
    }

    /**
     * The audio card is added before the metric grid, and the grid comes before the power,
     * processing, model and batear cards.
     */
    init {
        orientation = VERTICAL

        val capacity = box(t("capacity"), NightUi.Icon.CHIP)
        capacity.addView(text(t("capacity_hint")))
        capacityStatus = text(t(HardwareBenchmark.statusKey), 15f, NightUi.accent)
        capacity.addView(capacityStatus)
        savedTime = text("", 12f)
        capacity.addView(savedTime)
        run = Button(context).apply {
            text = t("capacity_start")
            NightUi.styleButton(this, true, NightUi.Icon.CHIP)
            setOnClickListener {
                if (!HardwareBenchmark.start(context, AppSettings(context).selectedModels)) {
                    Toast.makeText(
                        context,
                        t("model_change_stop"),
                        Toast.LENGTH_LONG
                    ).show()
                }
                refresh()
            }
        }
        capacity.addView(run)
        cancel = Button(context).apply {
            text = t("cancel")
            NightUi.styleButton(this)
            setOnClickListener { HardwareBenchmark.cancel() }
        }
        capacity.addView(cancel)
        results = LinearLayout(context).apply { orientation = VERTICAL }
        capacity.addView(results)
        capacity.addView(text(t("capacity_limits"), 12f))

        val audioPanel = box(t("health_audio_active"), NightUi.Icon.WAVE)
        this.audio = text("")
        audioPanel.addView(this.audio)
        audioPanel.addView(AudioMeterPanel(context), LayoutParams(-1, -2))

        battery = metric("health_battery", Color.rgb(110, 221, 181), 100.0, NightUi.Icon.BATTERY)
        cpu = metric("health_cpu", NightUi.accent, 100.0, NightUi.Icon.CHIP)
        memory = metric("health_memory", Color.rgb(185, 163, 255), null, NightUi.Icon.MEMORY)
        heat = metric("health_temperature", Color.rgb(255, 194, 122), 60.0, NightUi.Icon.THERMOMETER)

        // This caption sits directly under the four-card metric grid, as its own line and not
        // inside a card.
        addView(text(t("health_history"), 11f))
        val power = box(t("health_subtitle"))
        summary = text("")
        power.addView(summary)
        power.addView(text(t("health_resource_hint"), 12f))

        val processingPanel = box(t("health_processing"), NightUi.Icon.CHIP)
        processing = text("")
        processingPanel.addView(processing)
        // Built by hand instead of with box() because this card has no title of its own;
        // ModelResourcePanel fills it.
        val modelPanel = LinearLayout(context).apply {
            orientation = VERTICAL
            background = NightUi.rounded(context, NightUi.surface)
            setPadding(dp(18), dp(16), dp(18), dp(16))
        }
        modelResources = ModelResourcePanel(context)
        modelPanel.addView(modelResources)
        addView(modelPanel, LayoutParams(-1, -2).apply { bottomMargin = dp(16) })

        val batearPanel = box(t("batear_title"), NightUi.Icon.WAVE)
        // These tags let the card and its status line be found with findViewWithTag.
        batearPanel.tag = "batear_health_card"
        batear = text("").apply { tag = "batear_health_status" }
        batearPanel.addView(batear)
        batearPanel.addView(text(t("batear_health_hint"), 12f))
        // The capacity card was the first view added; removing it and adding it again puts it
        // last.
        if (!capacityFirst) {
            removeView(capacity)
            addView(capacity)
        }
        refresh()
    }

    /**
     * Reads all shared state once per call and rewrites every label and chart; it must run on the
     * UI thread because it touches views.
     */
    fun refresh() {
        modelResources.refresh()
        // diagnosticsLive needs batear enabled, the monitoring phase, an unsilenced microphone and
        // an update at most 1 000 ms old. For example, updatedAtMs 5 000 at time 5 800 is live,
        // while at 6 200 it is not. A negative age also fails, and null diagnostics make the
        // comparison false.
        val diagnostics = MonitorRuntime.batear
        val diagnosticsLive = AppSettings(context).batearEnabled &&
            MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING &&
            !MonitorRuntime.microphoneSilenced && diagnostics?.let {
            SystemClock.elapsedRealtime() - it.updatedAtMs in 0..1_000
        } == true
        // The else branch can use diagnostics!! because diagnosticsLive is false whenever
        // diagnostics is null.
        batear.text = when {
            !AppSettings(context).batearEnabled -> t("batear_disabled")
            !diagnosticsLive -> t("batear_waiting")
            else -> t("batear_metrics", diagnostics!!.frames, number(diagnostics.batchMs, 3), number(diagnostics.meanFrameMs, 3))
        }
        val current = DeviceHealth.latest
        val samples = DeviceHealth.history()
        // All four charts get the same sample timestamps, so they share one time axis with the
        // values set below.
        listOf(battery, cpu, memory, heat).forEach { item -> item.chart.timestamps = samples.map { it.elapsedMs } }
        audio.text = when (MonitorRuntime.phase) {
            MonitorRuntime.Phase.MONITORING -> t("health_audio_active")
            MonitorRuntime.Phase.PREPARING -> t("preparing")
            MonitorRuntime.Phase.COOLING, MonitorRuntime.Phase.PAUSING -> ProtectionStatus.text(context)
            MonitorRuntime.Phase.STOPPING -> t("stopping")
            else -> t("health_idle")
        }
        battery.value.text = t("health_percent", number(current.battery))
        battery.chart.values = samples.map { it.battery }
        cpu.value.text = t("health_percent", number(current.cpu))
        cpu.chart.values = samples.map { it.cpu }
        memory.value.text = t("health_megabytes", number(current.appMemoryMb))
        memory.chart.values = samples.map { it.appMemoryMb }
        heat.value.text = t("health_degrees", number(current.batteryCelsius))
        heat.chart.values = samples.map { it.batteryCelsius }
        // Screen readers read the same formatted value that is shown on screen.
        listOf(battery, cpu, memory, heat).forEach { item -> item.value.contentDescription = item.value.text }
        // Five paragraphs are joined with blank lines. COLLECTING converts observedMs to minutes,
        // so 90 000 ms shows as 1.5. The thermal status is clamped to 0..6 to choose a thermal_N
        // key, and null shows as unavailable.
        summary.text = listOf(
            when (current.batteryEstimate.state) {
                BatteryEstimate.State.READY -> t("health_remaining", number(current.remainingHours))
                BatteryEstimate.State.CHARGING -> t("health_charging")
                BatteryEstimate.State.COLLECTING -> t("health_battery_collecting", number(current.batteryEstimate.observedMs / 60_000.0))
                BatteryEstimate.State.NO_DRAIN -> t("health_battery_no_drain")
                BatteryEstimate.State.UNAVAILABLE -> t("health_battery_unavailable")
            },
            t("health_power", number(current.powerWatts), number(current.currentMa)),
            t("health_memory_free", number(current.availableMemoryMb), number(current.freeStorageMb)),
            t("health_system_memory_used", number(current.systemMemoryUsedPercent)),
            t("health_thermal", current.thermal?.let { t("thermal_${it.coerceIn(0, 6)}") } ?: t("health_unavailable"))
        ).joinToString("\n\n")
        // The snapshot is read once, so all the lines below come from one consistent set of
        // counters.
        val metrics = InferenceMetrics.snapshot
        // The cooling and pausing phases take priority over the active check and show the
        // protection status instead of metrics.
        processing.text = if (MonitorRuntime.phase == MonitorRuntime.Phase.COOLING || MonitorRuntime.phase == MonitorRuntime.Phase.PAUSING)
            ProtectionStatus.text(context)
        else if (!MonitorRuntime.active) t("health_idle") else buildString {
            append(t("health_cycle", number(metrics.cycleMs), number(metrics.cadenceMs), metrics.cycles))
            append("\n" + t("health_queue", metrics.queueFrames, metrics.skippedWindows, MonitorRuntime.rejectedEvents))
            append("\n" + t("analysis_backlog", metrics.analysisBacklog))
            // The sensitive-processing line appears when the setting is on, or when runs or
            // pending work still exist after it was turned off.
            if (AppSettings(context).sensitiveEvents || metrics.sensitiveRuns > 0 || metrics.sensitivePending > 0) {
                append("\n" + t("sensitive_processing", metrics.sensitivePending, metrics.sensitiveRuns, metrics.sensitiveOverflows, metrics.sensitiveIgnored))
            }
            // Each path's model name comes from ModelCatalog.all through first(), which throws if
            // no catalog entry has that id.
            metrics.paths.values.forEach { item ->
                append("\n\n" + ModelCatalog.all.first { it.id == item.path.modelId }.name + " · " + AnalysisPresentation.path(context, item.path))
                append("\n" + t("analysis_path_metrics", number(item.latestMs), number(item.p95Ms), item.runs, item.skipped, number(item.lagMs)))
                append("\n" + t("analysis_gain", number(item.inputGain)))
            }
        }
        // A capacity run can only start while no benchmark is running and monitoring is inactive;
        // Cancel is shown only during a run.
        run.isEnabled = !HardwareBenchmark.running && !MonitorRuntime.active
        cancel.visibility = if (HardwareBenchmark.running) VISIBLE else GONE
        capacityStatus.text = if (HardwareBenchmark.running) {
            t("capacity_progress", t(HardwareBenchmark.statusKey), HardwareBenchmark.currentModels)
        } else t(HardwareBenchmark.statusKey)
        // The saved-time line is empty when no measurement time is recorded.
        savedTime.text = HardwareBenchmark.measurementEpochMs?.let {
            t("capacity_saved_time", EventPresentation.preciseTime(context, it))
        }.orEmpty()
        val benchmark = HardwareBenchmark.result
        // This uses equality rather than identity, so rows are rebuilt only when the result
        // differs.
        if (lastResult != benchmark) {
            lastResult = benchmark
            results.removeAllViews()
            // Each result lists its model names joined with " + ", then shows the verdict in green
            // or the danger color depending on suitable.
            benchmark.forEach { each ->
                results.addView(text(each.ids.joinToString(" + ") { id -> ModelCatalog.all.first { it.id == id }.name }, 17f, NightUi.ink))
                results.addView(text(t(if (each.suitable) "capacity_good" else "capacity_heavy"), 15f,
                    if (each.suitable) Color.rgb(110, 221, 181) else NightUi.danger))
                results.addView(text(t("capacity_result", number(each.meanMs), number(each.p95Ms), number(each.cadenceMs))))
                results.addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    // The bar shows p95 time as a share of the cadence, clamped to 0..100. For
                    // example, p95 45 ms with cadence 60 ms gives 75, and p95 90 ms gives 150,
                    // which is shown as 100.
                    progress = (100 * (each.p95Ms / each.cadenceMs)).toInt().coerceIn(0, 100)
                    progressTintList = ColorStateList.valueOf(
                        if (each.suitable) NightUi.accent else NightUi.danger
                    )
                    // The bar's spoken description repeats the result text, so screen readers get
                    // the numbers the bar stands for.
                    contentDescription = t("capacity_result", number(each.meanMs), number(each.p95Ms), number(each.cadenceMs))
                }, LayoutParams(-1, dp(12)))
                results.addView(text(t("capacity_resources", number(each.peakMemoryMb), number(each.peakCpu)), 12f))
                results.addView(text(t("capacity_battery", number(each.batteryChange), number(each.temperatureChange)), 12f))
            }
        }
    }
}

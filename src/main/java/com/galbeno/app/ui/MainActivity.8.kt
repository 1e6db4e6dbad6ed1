package com.galbeno.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.galbeno.app.data.EventStore
import com.galbeno.app.service.MonitorRuntime
import java.util.concurrent.Executors
import org.json.JSONObject

// This file shows one part of the MainActivity class: the event list screen, its pagination,
// the delete-all flow, and the sensor and sound detail sections of an event.
// Members used here but declared in other parts of the class (some take default arguments):
//   private fun t(key: String, vararg args: Any): String
//   private fun text(value: String, size: Float, color: Int, bold: Boolean): TextView
//   private fun button(value: String, flag: Boolean, action: () -> Unit): Button
//   private fun gap(parent: LinearLayout, height: Int)
//   private fun card(parent: LinearLayout): LinearLayout
//   private fun page(title: String, subtitle: String)
//   private fun audioNumber(value: Double): String
//   private fun label(value: String): String
//   private fun showEvent(id: String)
//   private fun stopPlayback()
//   private fun message(value: String)
//   private fun number(value: Double, decimals: Int): String
class MainActivity : Activity() {
    private lateinit var body: LinearLayout
    private var pageGeneration = 0L
    private lateinit var store: EventStore
    private val accent = NightUi.accent
    private val muted = NightUi.muted
    private val ink = NightUi.ink
    private val danger = NightUi.danger
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread runs every store read and delete in the order submitted.
     */
    private val io = Executors.newSingleThreadExecutor()
    private var screen = "home"

    private fun showEvents(page: Int = 0) {
        screen = "events"
        page(t("events"), t("events_subtitle"))
        val generation = pageGeneration
        val loading = text(t("loading_events"), 14f, muted)
        body.addView(loading)
        io.execute {
            val loaded = runCatching { store.list() }
            main.post {
                // Drop the result if the activity is gone or pageGeneration has changed since this
                // load started, so a late list never draws onto another screen.
                if (isDestroyed || generation != pageGeneration) return@post
                body.removeView(loading)
                loaded.exceptionOrNull()?.let { body.addView(text(t("read_error", AppLanguage.errorDetail(this, it)))) }
                // On a read error the delete button and list are skipped.
                val entries = loaded.getOrNull() ?: return@post
                // This count is the number the delete confirmation shows.
                MonitorRuntime.setRecorded(entries.size)
                val deleteAll = button(t("delete_all")) { deleteAllEvents() }
                deleteAll.setTextColor(danger)
                deleteAll.isEnabled = entries.isNotEmpty()
                body.addView(deleteAll)
                gap()
                if (entries.isEmpty()) {
                    val empty = card()
                    empty.addView(text(t("empty_events"), 20f, ink, true)); gap(empty)
                    empty.addView(text(t("empty_events_hint"), 14f, muted))
                }
                // Example: 250 entries on page 2 show entries 200 to 249. A page past the end
                // shows no cards.
                entries.drop(page * EVENTS_PAGE_SIZE).take(EVENTS_PAGE_SIZE).forEach { entry ->
                    val view = card(); gap()
                    val meta = entry.metadata
                    view.addView(text(entryLabel(entry), 18f, ink, true))
                    // Forced left-to-right so the name keeps its character order in right-to-left
                    // languages.
                    view.addView(text(entry.uniqueName, 12f, muted).apply { textDirection = View.TEXT_DIRECTION_LTR })
                    // A quick report takes its threat label even if it is also marked manual.
                    view.addView(text(when { entry.quickReport -> label(meta.optString("reported_threat")); entry.manual -> t("manual_label"); else -> t("experimental_label") }, 12f, accent))
                    view.addView(text(t(EventPresentation.originKey(entry)), 13f, accent))
                    view.addView(text(t(EventPresentation.timeTitleKey(entry)), 12f, muted))
                    view.addView(text(EventPresentation.preciseTime(this, entry.epochMs), 13f, muted)); gap(view, 6)
                    // Quick reports carry no clip, so they show no duration or completeness.
                    if (!entry.quickReport) view.addView(text(t("event_duration", number(meta.optDouble("actual_duration_seconds")), t(if (meta.optBoolean("clip_complete")) "clip_complete" else "clip_incomplete")), 13f, muted))
                    if (meta.optString("location_status") == "Uncertain Location") {
                        view.addView(text(t("location_uncertain"), 13f, danger))
                    }
                    view.addView(button(t("event_details")) {
                        showEvent(entry.id)
                    })
                }
                pagination(page, entries.size, ::showEvents)
            }
        }
    }
    private fun pagination(page: Int, itemCount: Int, navigate: (Int) -> Unit) {
        if (page > 0) body.addView(button(t("previous_page")) { navigate(page - 1) })
        // Next appears only if entries remain after this page: 200 items on page 1 gives 200 >
        // 200, so there is no next button.
        if (itemCount > (page + 1) * EVENTS_PAGE_SIZE) body.addView(button(t("next_page")) { navigate(page + 1) })
        if (itemCount > EVENTS_PAGE_SIZE) {
            // Ceiling division: 250 items give (250 + 99) / 100 = 3 pages. The count shows only
            // when there is more than one page.
            val pageCount = (itemCount + EVENTS_PAGE_SIZE - 1) / EVENTS_PAGE_SIZE
            body.addView(text(t("page_count", page + 1, pageCount), 13f, muted))
        }
    }

    private fun entryLabel(entry: EventStore.Entry): String = EventPresentation.title(this, entry)

    private fun deleteAllEvents() {
        if (MonitorRuntime.active) { message(t("stop_before_delete")); return }
        AlertDialog.Builder(this).setTitle(t("delete_all")).setMessage(t("delete_all_confirm", MonitorRuntime.recorded))
            .setPositiveButton(t("delete")) { _, _ ->
                if (MonitorRuntime.active) { message(t("stop_before_delete")); return@setPositiveButton }
                // The generation is captured now so the list reloads only if the user is still on
                // the same screen when the delete finishes.
                stopPlayback(); val generation = pageGeneration
                io.execute {
                    val deleted = runCatching { store.deleteAll() }
                    main.post {
                        if (isDestroyed) return@post
                        deleted.onSuccess {
                            message(t("delete_all_done", it))
                        }.onFailure { message(t("delete_error", AppLanguage.errorDetail(this, it))) }
                        // Reload from the first page whether the delete succeeded or failed,
                        // because the old page index may no longer exist.
                        if (generation == pageGeneration) showEvents(0)
                    }
                }
            }
            .setNegativeButton(t("cancel"), null).showStyled()
    }

    private fun addSensitiveEvidence(box: LinearLayout, metadata: JSONObject) {
        box.addView(text(t("sensitive_recording_hint"), 13f, muted))
        val analysisKey = if (metadata.optString("analysis_state") == "complete") {
            "sensitive_analysis_complete"
        } else {
            "sensitive_analysis_partial"
        }
        box.addView(text(t(analysisKey), 13f, muted))
        // getInt is safe here because optInt above returned a positive value, so the key exists.
        if (metadata.optInt("planned_windows") > 0) {
            box.addView(text(
                t(
                    "sensitive_coverage",
                    metadata.optInt("completed_windows"),
                    metadata.getInt("planned_windows")
                ),
                13f,
                muted
            ))
        }
        // Without an evidence array the method returns before the no-label notice.
        val evidenceArray = metadata.optJSONArray("sound_evidence") ?: return
        var visibleLabels = 0
        for (index in 0 until evidenceArray.length()) {
            val evidence = evidenceArray.getJSONObject(index)
            // getJSONArray, getString and getLong throw when a key is missing, so each evidence
            // item must carry every field read below.
            val rawLabels = evidence.getJSONArray("classes")
            // Items with no classes are neither shown nor counted. If all are empty, the no-label
            // notice appears.
            if (rawLabels.length() == 0) continue
            visibleLabels++
            gap(box, 10)
            box.addView(text(
                "${evidence.getString("model_name")} · " +
                    AnalysisPresentation.kind(this, evidence.getString("analysis_path")),
                16f,
                accent,
                true
            ))
            // Window times are in seconds at 16 kHz, relative to 160000 samples before the cue.
            val cueSample = metadata.getLong("cue_sample") - 160_000L
            val start = number((evidence.getLong("window_start_sample") - cueSample) / 16_000.0, 2)
            val end = number((evidence.getLong("window_end_sample") - cueSample) / 16_000.0, 2)
            box.addView(text(t("sensitive_window_time", start, end), 12f, muted))
            for (classIndex in 0 until rawLabels.length()) {
                val rawLabel = rawLabels.getJSONObject(classIndex)
                box.addView(text(t("model_raw_label", rawLabel.getString("name")), 14f))
                box.addView(text(
                    t("raw_score", number(rawLabel.getDouble("score"), 3)),
                    12f,
                    muted
                ))
            }
            box.addView(text(
                t("analysis_gain", audioNumber(evidence.getDouble("analysis_input_gain"))),
                12f,
                muted
            ))
        }
        if (visibleLabels == 0) {
            box.addView(text(t("sensitive_no_label"), 13f, muted))
        }
    }

    private fun addEnvironmentDetails(box: LinearLayout, metadata: JSONObject) {
        val environment = metadata.optJSONObject("environment") ?: return
        box.addView(text(t("environment_title"), 17f, accent, true))
        // isNull is also true when the key is absent.
        if (environment.isNull("pressure_hpa")) {
            // No pressure reading: explain whether the sensor is missing or gave no value.
            val statusKey = if (environment.optString("status") == "no_sensor") "environment_no_sensor" else "environment_no_reading"
            box.addView(text(t(statusKey), 13f, muted))
        } else {
            val pressure = environment.getDouble("pressure_hpa")
            box.addView(text(t("environment_pressure", number(pressure, 2))))
            box.addView(text(t("environment_altitude", number(environment.getDouble("barometric_altitude_meters"), 1))))
            box.addView(text(t("environment_estimate_hint"), 12f, muted))
            // A missing accuracy counts as unreliable, so the warning shows.
            if (environment.optInt("sensor_accuracy", SensorManager.SENSOR_STATUS_UNRELIABLE) == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                box.addView(text(t("environment_unreliable"), 12f, muted))
            }
            box.addView(text(
                t("environment_sample_time", EventPresentation.preciseTime(this, environment.getLong("pressure_sample_epoch_ms"))),
                12f,
                muted
            ))
        }
        // GPS altitude appears only when a location exists and its altitude is not null.
        metadata.optJSONObject("location")?.takeIf { !it.isNull("altitude_wgs84_meters") }
            ?.let { location ->
                box.addView(text(t("environment_gps_altitude", number(location.getDouble("altitude_wgs84_meters"), 1))))
                if (!location.isNull("vertical_accuracy_meters")) box.addView(text(
                    t("environment_vertical_accuracy", number(location.getDouble("vertical_accuracy_meters"), 1)),
                    12f,
                    muted
                ))
            }
        box.addView(text(t("environment_phone_hint"), 12f, muted)); gap(box, 12)
    }

    companion object {
        private const val EVENTS_PAGE_SIZE = 100
    }

}

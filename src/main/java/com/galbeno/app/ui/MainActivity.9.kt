package com.galbeno.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import com.galbeno.app.data.EventStore
import com.galbeno.app.data.MediaInfo
import com.galbeno.app.data.ReportAttachments
import com.galbeno.app.data.ReportMediaProvider
import com.galbeno.app.notifications.EventAlerts
import com.galbeno.app.service.MonitorRuntime
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Screen that lists and details recorded events; views are built in code on the main thread from
 * EventStore data.
 */
class MainActivity : Activity() {
    private lateinit var body: LinearLayout
    private lateinit var store: EventStore
    private var player: MediaPlayer? = null
    private var preserveOpeningForChild = false

    private val accent = NightUi.accent
    private val muted = NightUi.muted
    private val ink = NightUi.ink
    private val danger = NightUi.danger

    // Event store reads run on this worker thread; results are posted back to
    // the main thread to update the UI.
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker runs reads and deletes one at a time, in the order they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    // Incremented on each navigation so that stale background callbacks cannot
    // rebuild a page the user has already left.
    private var screen = "home"
    private var pageGeneration = 0L

    companion object

    private fun showEvent(id: String) {
        // Each call claims a new generation; the worker result below is applied only if no later
        // navigation has bumped this counter.
        pageGeneration++
        val requestedPage = pageGeneration
        io.execute {
            val result = runCatching { store.list().firstOrNull { it.id == id } }
            main.post {
                // The activity may be destroyed, or the user may have moved to another page, while
                // the read was running. Either way the stale result is dropped without touching
                // views.
                if (isDestroyed || requestedPage != pageGeneration) return@post
                result.exceptionOrNull()?.let { failure ->
                    message(t("read_error", AppLanguage.errorDetail(this, failure)))
                }
                // A read failure has already shown a message above. An id that no longer matches
                // any entry falls through here silently, leaving the current page as it was.
                val entry = result.getOrNull() ?: return@post
                screen = "detail"
                page(entryLabel(entry), formatTime(entry.epochMs))
                body.addView(button(t("back")) { stopPlayback(); showEvents() })
                gap()
                val meta = entry.metadata
                val card = card()
                card.addView(text(t("event_unique_name"), 12f, muted))
                card.addView(text(entry.uniqueName, 14f, ink).apply {
                    // The name is forced left-to-right so it reads correctly in right-to-left
                    // languages. It is also made selectable so it can be copied.
                    textDirection = View.TEXT_DIRECTION_LTR
                    setTextIsSelectable(true)
                })
                gap(card, 12)
                card.addView(text(t("event_origin"), 12f, muted))
                card.addView(text(t(EventPresentation.originKey(entry)), 17f, accent, true).apply {
                    compoundDrawablePadding = dp(10)
                    setCompoundDrawablesRelative(
                        NightUi.icon(
                            this@MainActivity,
                            if (entry.quickReport) NightUi.Icon.EDIT else NightUi.Icon.WAVE
                        ),
                        null,
                        null,
                        null
                    )
                })
                gap(card, 12)
                card.addView(text(EventPresentation.timeTitleKey(entry).let(::t), 15f, ink, true))
                card.addView(text(EventPresentation.preciseTime(this, entry.epochMs), 15f, ink))
                card.addView(text(t(if (entry.quickReport) "report_time_hint" else "event_time_hint"), 12f, muted))
                gap(card, 18)
                // The SMS status line appears only when the metadata holds an alerts.sms object.
                meta.optJSONObject("alerts")?.optJSONObject("sms")?.let { sms ->
                    card.addView(text(t("event_alert_sms_status", t(EventAlerts.smsStateKey(sms.optString("state")))), 13f, muted))
                    gap(card, 12)
                }
                addEnvironmentDetails(card, meta)
                if (entry.quickReport) {
                    card.addView(text(t("report_threat_value", label(meta.optString("reported_threat"))), 18f, ink, true))
                    val description = meta.optString("description")
                    if (description.isNotBlank()) {
                        card.addView(text(t("report_description"), 15f, ink, true))
                        card.addView(text(description))
                    }
                    val attachments = entry.attachments
                    card.addView(
                        text(
                            if (attachments.isEmpty()) t("report_no_media") else t("media_count", attachments.size),
                            14f,
                            muted
                        )
                    )
                    attachments.forEachIndexed { index, item ->
                        card.addView(AttachmentCard(
                            context = this,
                            preview = store.mediaFile(id, item),
                            info = MediaInfo.from(item),
                            number = index + 1,
                            onOpen = {
                                if (MonitorRuntime.active && item.getString("mime_type").startsWith("video/")) {
                                    message(t("stop_before_play")); return@AttachmentCard
                                }
                                val uri = ReportMediaProvider.eventUri(this, id, ReportAttachments.eventSuffix(id, item))
                                val view = Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, item.getString("mime_type"))
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                view.clipData = ClipData.newRawUri("", uri)
                                preserveOpeningForChild = true
                                if (runCatching { startActivity(view) }.isFailure) {
                                    message(t("media_view_unavailable"))
                                }
                            }
                        ))
                    }
                } else {
                    // Sensitive events take their title from SoundLabels; all other events use the
                    // automatic_label threat label.
                    val evidenceTitle = if (entry.sensitive) SoundLabels.title(this, meta) else label(meta.optString("automatic_label"))
                    card.addView(text(t("automatic_label", evidenceTitle), 16f, ink, true))
                    if (meta.optBoolean("recovered_from_checkpoint")) {
                        card.addView(text(t("event_recovered_partial"), 14f, accent))
                    }
                    meta.optJSONObject("batear_detection")?.let { bat ->
                        card.addView(
                            text(t("batear_title"), 18f, accent, true).also {
                                NightUi.heading(it, NightUi.Icon.WAVE)
                            }
                        )
                        card.addView(text(t("batear_event_hint"), 13f, muted))
                        card.addView(text(t("batear_frequency", number(bat.optDouble("fundamental_hz"), 2))))
                        card.addView(
                            text(
                                t(
                                    "batear_ratios",
                                    number(bat.optDouble("snr_linear"), 2),
                                    number(bat.optDouble("h2_ratio"), 3),
                                    number(bat.optDouble("h3_ratio"), 3)
                                ),
                                13f,
                                muted
                            )
                        )
                        card.addView(
                            text(
                                t(
                                    "batear_scores",
                                    number(bat.optDouble("score"), 3),
                                    number(bat.optDouble("smoothed_score"), 3)
                                ),
                                13f,
                                muted
                            )
                        )
                        if (bat.has("detection_sensitivity")) {
                            card.addView(text(
                                t(
                                    "model_controls_summary",
                                    audioNumber(bat.getDouble("detection_sensitivity")),
                                    audioNumber(bat.getDouble("requested_boost"))
                                ),
                                13f,
                                accent
                            ))
                        }
                        card.addView(text(t(
                            "analysis_gain",
                            number(bat.optDouble("input_gain", 1.0))
                        ), 12f, muted))
                        card.addView(text(t("batear_score_hint"), 12f, muted))
                        gap(card, 12)
                    }
                    if (entry.sensitive) {
                        addSensitiveEvidence(card, meta.getJSONObject("sensitive_event"))
                    }
                    if (entry.manual) card.addView(text(t("user_label", entryLabel(entry))))
                    card.addView(text(t("experimental_notice"), 13f, muted))
                    // A missing score and a JSON null score both skip this line.
                    if (!meta.isNull("model_score")) {
                        card.addView(text(t("raw_score", number(meta.optDouble("model_score"), 3)), 13f, muted))
                    }
                    meta.optJSONArray("model_evidence")?.let { evidence ->
                        if (evidence.length() > 0) {
                            card.addView(text(t("model_evidence"), 17f, accent, true))
                            card.addView(text(t("model_label_hint"), 12f, muted))
                            repeat(evidence.length()) { index ->
                                val item = evidence.getJSONObject(index)
                                card.addView(text(item.optString("model_name"), 16f, ink, true))
                                if (item.has("analysis_path")) {
                                    // A window_samples value takes precedence; otherwise the
                                    // length is end minus start. At 16000 per second, 8000 samples
                                    // gives 0.500 s.
                                    val durationSeconds =
                                        item.optLong("window_samples", item.optLong("window_end_sample") - item.optLong("window_start_sample")) /
                                            16000.0
                                    // Evidence without a hop size shows a dash
                                    // rather than an assumed stride.
                                    val strideSeconds = if (item.isNull("hop_samples")) {
                                        "—"
                                    } else {
                                        // This is reached only when hop_samples is present and not
                                        // null; 4000 gives 0.250.
                                        number(
                                            item.getInt("hop_samples") / 16000.0,
                                            3
                                        )
                                    }
                                    card.addView(text(
                                        t(
                                            "analysis_path_spec",
                                            AnalysisPresentation.kind(this@MainActivity, item.optString("analysis_path")),
                                            number(durationSeconds, 3),
                                            strideSeconds
                                        ),
                                        13f,
                                        accent
                                    ))
                                }
                                card.addView(text(t("model_raw_label", item.optString("raw_class_label"))))
                                card.addView(text(t("model_mapped_label", label(item.optString("mapped_threat")))))
                                card.addView(text(t("raw_score", number(item.optDouble("raw_score"), 3)), 12f, muted))
                                if (item.has("detection_sensitivity")) {
                                    card.addView(text(
                                        t(
                                            "model_controls_summary",
                                            audioNumber(item.getDouble("detection_sensitivity")),
                                            audioNumber(item.getDouble("requested_boost"))
                                        ),
                                        13f,
                                        accent
                                    ))
                                }
                                // isNull is true both for a missing key and for an explicit JSON
                                // null, so either one hides the threshold line.
                                if (!item.isNull("acceptance_threshold")) {
                                    card.addView(text(t(
                                        "model_threshold_value",
                                        String.format(
                                            Locale.forLanguageTag(AppLanguage.selected(this)),
                                            "%.5g",
                                            item.getDouble("acceptance_threshold")
                                        )
                                    ), 12f, muted))
                                }
                                if (item.has("analysis_input_gain")) {
                                    card.addView(text(t(
                                        "analysis_gain",
                                        number(item.optDouble("analysis_input_gain"))
                                    ), 12f, muted))
                                }
                            }
                        }
                    }

                    val top = meta.optJSONArray("top_classes")
                    if (top != null && top.length() > 0) {
                        val lines = buildList {
                            repeat(top.length()) { index ->
                                top.optJSONObject(index)?.let { value ->
                                    add(
                                        t(
                                            "model_class_score",
                                            value.optInt("index"),
                                            number(value.optDouble("score"), 3)
                                        )
                                    )
                                }
                            }
                        }.joinToString("\n")
                        card.addView(text(lines, 12f, muted))
                    }
                    gap(card)
                    card.addView(text(t(
                        "clip_info",
                        number(meta.optDouble("actual_duration_seconds")),
                        number(meta.optDouble("pre_audio_available_seconds")),
                        t(if (meta.optBoolean("clip_complete")) "yes" else "no")
                    ), 14f))
                    // A missing or non-numeric value yields NaN, which never compares greater than
                    // zero, so no padding note appears.
                    if (meta.optDouble("missing_prefix_silence_seconds") > 0.0) card.addView(text(t("silence_padding"), 13f, muted))
                    if (meta.optBoolean("microphone_silenced_during_clip")) card.addView(text(t("mic_silenced_clip"), 14f, danger))
                    // Skipped for batear events. That block prints its own sensitivity line when
                    // detection_sensitivity is present. The 100 fallback applies only when the key
                    // holds a non-numeric value.
                    if (meta.has("sensitivity") && !meta.has("batear_detection")) {
                        card.addView(text(t("sensitivity_value", audioNumber(meta.optDouble("sensitivity", 100.0))), 13f, muted))
                    }
                    if (!meta.isNull("microphone_device")) {
                        card.addView(text(t("microphone_current", meta.optString("microphone_device")), 13f, muted))
                    }
                }
                gap(card)
                // The warning matches this exact status string only.
                if (meta.optString("location_status") == "Uncertain Location") card.addView(text(t("location_uncertain"), 16f, danger, true))
                val localLocation = meta.optJSONObject("location")
                // Without a location object, only the status text is shown.
                if (localLocation == null) {
                    card.addView(text(locationStatusText(meta.optString("location_status")), 14f, muted))
                } else {
                    // Any source other than "manual" is treated as a device fix. Manual locations
                    // show the chosen time, while device fixes show accuracy and the offset from
                    // the event.
                    val manual = localLocation.optString("source") == "manual"
                    card.addView(text(t(if (manual) "source_manual" else "source_device"), 15f, ink, true))
                    card.addView(
                        text(
                            AppLanguage.coordinates(
                                localLocation.optDouble("latitude"),
                                localLocation.optDouble("longitude")
                            ),
                            14f,
                            muted
                        )
                    )
                    // For recordings, this notes that the coordinates are not the sound's origin.
                    if (!entry.quickReport) {
                        card.addView(text(t("not_sound_source"), 13f, muted))
                    }
                    if (manual) {
                        card.addView(text(t("selected_time", formatTime(localLocation.optLong("fix_epoch_ms"))), 13f, muted))
                    } else {
                        card.addView(text(t("accuracy", number(localLocation.optDouble("accuracy_meters"))), 13f, muted))
                        card.addView(text(t("fix_offset", localLocation.optLong("fix_offset_from_event_ms")), 13f, muted))
                    }
                    if (localLocation.optBoolean("mock")) card.addView(text(t("mock_location"), 13f, muted))
                }
                gap()
                // The button toggles playback: it stops playback if something is playing,
                // otherwise it starts it. Playback is refused while monitoring is active.
                if (!entry.quickReport) body.addView(button(t("play_stop"), true) {
                    if (MonitorRuntime.active) message(t("stop_before_play"))
                    else if (player != null) stopPlayback() else play(id)
                })
                if (!entry.quickReport) body.addView(button(t("share_audio")) { shareAudio(id) })
                body.addView(button(t("export_zip")) { beginExport(id) })
                if (!entry.quickReport) {
                    body.addView(button(t("relabel")) { relabel(id) })
                }
                body.addView(button(t("delete_event")) {
                    showStyled(AlertDialog.Builder(this)
                        .setTitle(t("delete_event")).setMessage(t("delete_confirm"))
                        .setPositiveButton(t("delete")) { _, _ ->
                            // Deletion runs in the background so the UI does not
                            // freeze. Afterwards, return to the event list only if
                            // this same visit to the detail page is still current;
                            // the user may have navigated elsewhere meanwhile.
                            val requestedPage = pageGeneration
                            // Playback is stopped before the event's data is removed in the
                            // background.
                            stopPlayback()
                            io.execute {
                                val deleted = runCatching { store.delete(id) }
                                main.post {
                                    // The generation check gates only the return to the list. A
                                    // delete error is still shown on whatever page is current.
                                    if (isDestroyed) return@post
                                    if (deleted.isSuccess && requestedPage == pageGeneration) showEvents()
                                    deleted.exceptionOrNull()?.let {
                                        message(t("delete_error", AppLanguage.errorDetail(this, it)))
                                    }
                                }
                            }
                        }
                        .setNegativeButton(t("cancel"), null))
                }.apply { setTextColor(danger) })
            }
        }
    }

}

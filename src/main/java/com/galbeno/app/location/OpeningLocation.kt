/*
 * Tracks the location recorded for the current opening and writes it to a journal. A
 * LocationTracker callback updates the latest fix and, the first time, the opening fix. refresh()
 * starts tracking, takes an immediate snapshot and arms a 15-second timeout that reports a missing
 * fix. Every change goes through persist(), which records the current values, skips writes
 * identical to the last one and queues the write on the io executor; failures come back on the
 * main thread as error.
 */
package com.galbeno.app.location

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.galbeno.app.core.GeoFix
import com.galbeno.app.core.RecordedTime
import com.galbeno.app.ui.AppLanguage
import java.util.concurrent.Executor

class OpeningLocation(
    private val context: Context,
    private val io: Executor,
    private val changed: () -> Unit
) {
    private val settings = LocationSettings(context)
    private val journal = LocationJournal(context)
    private val main = Handler(Looper.getMainLooper())
    /**
     * First fix accepted for this opening; later device fixes update fix but never replace this
     * one.
     */
    private var openingFix: GeoFix? = settings.recordedOpeningFix
    /**
     * Signature of the last write queued to the journal, which persist() uses to skip repeats.
     */
    private var writtenSignature: String? = null
    var fix: GeoFix? = settings.recordedOpeningFix; private set
    var status: String = "waiting_for_fix"
        private set
    var error: String? = null
        private set

    /**
     * Each accepted device fix becomes the current fix; only the first is kept as the opening fix
     * and saved in settings.
     */
    private val tracker = LocationTracker(context) { incoming ->
        fix = incoming
        if (openingFix == null) {
            openingFix = incoming
            settings.rememberOpening(incoming)
        }
        status = if (settings.uncertain) "Uncertain Location" else "available"
        persist()
        changed()
    }

    private val timeout = Runnable {
        // Reports a timeout only while still waiting, so a fix or another status that arrived in
        // the meantime is left alone.
        if (fix == null && status == "waiting_for_fix") {
            status = "no_fix_within_15_seconds"
            persist()
            changed()
        }
    }

    fun begin() {
        stop()
        settings.beginOpening()
        fix = null
        openingFix = null
        writtenSignature = null
        refresh()
    }

    fun refresh() {
        stop()
        error = null
        // A saved manual fix replaces tracking entirely: no tracker is started and no timeout is
        // posted.
        settings.manualFix()?.let { saved ->
            fix = saved
            openingFix = saved
            status = "manual"
            settings.rememberOpening(saved)
            persist()
            changed()
            return
        }
        // On leaving manual mode, the manual fix is cleared so the opening is no longer pinned to
        // it.
        if (fix?.source == "manual") {
            fix = null
            openingFix = null
            settings.rememberOpening(null)
        }
        tracker.start()
        // Picks up a fix seeded by tracker.start() from last known locations, or the reason none
        // is available.
        val (snapshot, snapshotStatus) = tracker.snapshotAt(SystemClock.elapsedRealtime())
        fix = snapshot
        status = snapshotStatus
        persist()
        changed()
        main.postDelayed(timeout, 15_000L)
    }

    fun syncWarning() {
        if (settings.uncertain && status != "Uncertain Location") {
            status = "Uncertain Location"
            persist()
            changed()
        }
    }

    private fun persist() {
        // Nothing is written until the settings hold an opening id.
        val id = settings.openingId ?: return
        val epoch = settings.openingEpoch
        val time: RecordedTime? = settings.openingTime
        val generation = settings.openingGeneration
        val fixSnapshot = openingFix
        val uncertainSnapshot = settings.uncertain
        // The uncertain flag takes precedence; otherwise the status follows the opening fix's
        // source, or the current status when there is no fix.
        val statusSnapshot = when {
            uncertainSnapshot -> "Uncertain Location"
            fixSnapshot != null -> if (fixSnapshot.source == "manual") "manual" else "available"
            else -> status
        }
        val signature = "$id|$fixSnapshot|$statusSnapshot|$uncertainSnapshot"
        if (signature == writtenSignature) return
        writtenSignature = signature
        io.execute {
            runCatching {
                journal.write(
                    id, epoch, fixSnapshot, statusSnapshot,
                    uncertainSnapshot, time, generation
                )
            }.onFailure { failure ->
                main.post {
                    error = AppLanguage.text(
                        context, "location_log_error", AppLanguage.errorDetail(context, failure)
                    )
                    // Clearing the signature lets the next persist() retry the same data.
                    writtenSignature = null
                    changed()
                }
            }
        }
    }

    fun stop() {
        tracker.stop()
        main.removeCallbacks(timeout)
    }
}

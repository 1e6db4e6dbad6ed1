/*
 * Keeps one Quick Report draft and runs its media import and final save on a single background
 * thread that every session shares, posting each outcome back to the main thread. Each task sets
 * `busy`, clears `error` and calls `changed`, then does its work on `io`. A main-thread callback
 * clears `busy` and calls `changed` again. While `busy` is set, `removeMedia`, `importMedia` and
 * `save` return without doing anything. Draft values the worker needs are read on the main thread
 * before dispatch, and `save` needs a location that `setFix` has stored in the draft JSON.
 */
package com.galbeno.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galbeno.app.core.EnvironmentSnapshot
import com.galbeno.app.core.GeoFix
import com.galbeno.app.core.RecordedTime
import com.galbeno.app.data.EventStore
import com.galbeno.app.data.QuickReportDraft
import com.galbeno.app.data.ReportMedia
import com.galbeno.app.data.ReportMediaProvider
import com.galbeno.app.location.LocationJournal
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// Runs a Quick Report's media import and final save on a shared background
// worker; `changed` is invoked on the main thread whenever the state changes.
internal class ReportSession(private val context: Context) {
    val draft: QuickReportDraft = QuickReportDraft.open(context)
    /**
     * True from dispatch until the main-thread callback of an import or save. It is what keeps two
     * tasks from one session from overlapping.
     */
    var busy = false
        private set
    var error: Throwable? = null
        private set
    // The id of the report the last successful save wrote.
    var savedId: String? = null
        private set
    var changed: (() -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())

    /**
     * Returns null when the draft has no "location" object or when parsing it throws. `save`
     * treats null as "nothing to save".
     */
    fun fix(): GeoFix? = draft.json.optJSONObject("location")
        ?.let { runCatching { LocationJournal.parseLocation(it) }.getOrNull() }

    /**
     * Does not check `busy` and does not call `changed`. A persist failure is only recorded in
     * `error`.
     */
    fun setFix(fix: GeoFix, uncertain: Boolean) {
        draft.json.put("location", LocationJournal.locationJson(fix)).put("uncertain", uncertain)
        runCatching {
            draft.persist()
        }.onFailure { error = it }
    }

    // Attachment budget left after the current attachments and 64 KiB reserved for metadata.
    fun remainingBudget(): Long = EventStore(context).attachmentBudget() -
        draft.attachments.sumOf { draft.mediaFile(it).length() } - 65536L

    fun removeMedia(index: Int) {
        if (busy) return
        // On success `error` becomes null, so an earlier error is cleared.
        error = runCatching { draft.removeAttachment(index) }.exceptionOrNull()
        changed?.invoke()
    }

    // Copies the picked items into the draft off the main thread. Either the
    // whole batch is committed or every copied file is deleted.
    fun importMedia(uris: List<Uri>, captureName: String?) {
        if (busy) return
        busy = true
        error = null
        changed?.invoke()
        // These three are captured on the main thread. The commit then appends to the attachment
        // list as it stood when the import began.
        val previous = draft.attachments
        val target = draft.directory
        val budget = remainingBudget()
        io.execute {
            // Each file is recorded before its import starts, so files left by a failed or partial
            // import can still be deleted.
            val created = mutableListOf<File>()
            val imported = runCatching {
                // Each item's size is taken from the limit passed to the next one. With a budget
                // of 10 MB and a first item of 4 MB, the second item gets 6 MB.
                var remaining = budget
                uris.map { uri ->
                    val file = File(target, "${UUID.randomUUID()}.media").also { created += it }
                    // If one import throws, `map` stops and `imported` holds that failure. Items
                    // already copied are dropped with it.
                    ReportMedia.import(context, uri, file, remaining).also {
                        remaining -= it.bytes
                    }.json().put("draft_file", file.name)
                }
            }
            // Drop the camera capture's temporary grant and file; the name
            // pattern keeps the deletion inside the draft directory.
            if (captureName != null && Regex("[a-f0-9-]{36}\\.(jpg|mp4)").matches(captureName)) {
                context.revokeUriPermission(
                    ReportMediaProvider.captureUri(context, draft.id, captureName),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                )
                File(draft.directory, captureName).delete()
            }
            main.post {
                if (captureName != null) draft.json.remove("pending_capture")
                // True only when `replaceAttachments` succeeds. A failed import persists the draft
                // so that the removal of "pending_capture" is still saved.
                val committed = imported.fold(
                    onSuccess = { list ->
                        runCatching { draft.replaceAttachments(previous + list) }
                            .onFailure { error = it }
                            .isSuccess
                    },
                    onFailure = {
                        error = it
                        runCatching { draft.persist() }
                        false
                    },
                )
                // On an uncommitted batch, every file this import created is deleted. Files from
                // earlier imports are kept.
                if (!committed) created.forEach(File::delete)
                busy = false
                changed?.invoke()
            }
        }
    }

    fun save(environment: EnvironmentSnapshot, reportedTime: RecordedTime) {
        if (busy) return
        // Without a parseable fix, returns without setting `busy` or calling `changed`.
        val fix = fix() ?: return
        val threat = draft.json.optString("threat")
        val description = draft.json.optString("description")
        val uncertain = draft.json.optBoolean("uncertain")
        val media = draft.attachments.map(draft::mediaFile)
        busy = true
        error = null
        changed?.invoke()
        io.execute {
            val outcome = runCatching {
                // Express the fix time relative to the report's recorded
                // elapsed time, in milliseconds.
                var capturedFix = fix
                // The offset is only set when the fix has an elapsed time. A report without
                // elapsed nanos makes `requireNotNull` throw and the save fail. With
                // `fixElapsedMs` 120000 and 125_000_000_000 ns, the offset is 120000 − 125000 =
                // −5000.
                capturedFix.fixElapsedMs?.let {
                    capturedFix = capturedFix.copy(
                        offsetFromEventMs = it - requireNotNull(reportedTime.elapsedRealtimeNanos) / 1_000_000,
                    )
                }
                EventStore(context).saveQuickReport(
                    draft.id, threat, description, capturedFix, uncertain, media, environment, reportedTime,
                )
                // Reached only after `saveQuickReport` returns. A throwing save keeps the draft.
                draft.discard()
            }
            main.post {
                // On failure, the last `savedId` is kept.
                if (outcome.isSuccess) savedId = draft.id
                outcome.onFailure { error = it }
                busy = false
                changed?.invoke()
            }
        }
    }

    companion object {
        /**
         * It lives in the companion, so tasks from every session run one at a time, in the order
         * they were submitted.
         */
        private val io: ExecutorService = Executors.newSingleThreadExecutor()
    }
}

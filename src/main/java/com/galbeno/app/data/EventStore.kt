package com.galbeno.app.data

import android.content.Context
import android.util.AtomicFile
import android.util.Log
import com.galbeno.app.core.CompletedClip
import com.galbeno.app.core.Detection
import com.galbeno.app.core.EnvironmentSnapshot
import com.galbeno.app.core.EventLabel
import com.galbeno.app.core.GeoFix
import com.galbeno.app.core.LocationPolicy
import com.galbeno.app.core.ModelEvidence
import com.galbeno.app.core.RecordedTime
import com.galbeno.app.core.WavWriter
import com.galbeno.app.environment.PhoneEnvironment
import com.galbeno.app.location.LocationJournal
import com.galbeno.app.notifications.EventAlerts
import com.galbeno.app.ui.UiFailure
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.OutputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Saved events, one folder of files per app: `<id>.json` metadata, `<id>.wav` clip audio and
 * `<id>.media` / `<id>.<uuid>.media` report attachments. Instances are cheap and many may run on
 * many threads; every change runs under one process-wide lock, metadata is replaced atomically and
 * audio is written to a temporary file first. Clips still being captured are checkpointed so that
 * a crash leaves them recoverable.
 */
class EventStore(private val context: Context) {
    data class Entry(
        val id: String,
        val epochMs: Long,
        val metadata: JSONObject,
        val uniqueName: String,
        val quickReport: Boolean,
        val manual: Boolean,
        val sensitive: Boolean,
        val attachments: List<JSONObject>,
    )

    private val dir = File(context.noBackupFilesDir, "events").apply { mkdirs() }
    private val journal = PendingAudioJournal(File(dir, "pending"), OWNER)

    private fun metadataFile(id: String): AtomicFile {
        require(id.matches(ID))
        return AtomicFile(File(dir, "$id.json"))
    }

    fun audioFile(id: String): File {
        require(id.matches(ID))
        return File(dir, "$id.wav")
    }

    fun mediaFile(id: String, item: JSONObject): File = File(dir, "$id.${ReportAttachments.eventSuffix(id, item)}")

    fun get(id: String): Entry? {
        if (!id.matches(ID)) return null
        val file = metadataFile(id)
        // Reads take the lock too: AtomicFile.openRead drops a replacement still being written.
        val metadata = synchronized(lock) {
            if (!file.baseFile.exists()) return null
            JSONObject(file.openRead().bufferedReader().use { it.readText() })
        }
        return entry(id, metadata)
    }

    private fun entry(id: String, metadata: JSONObject) = Entry(
        id,
        metadata.getLong("event_epoch_ms"),
        metadata,
        nameFor(id),
        metadata.optBoolean("quick_report"),
        metadata.has("user_label"),
        metadata.has("sensitive_event"),
        ReportAttachments.read(metadata),
    )

    private fun ids(): List<String> =
        dir.list().orEmpty().filter { it.endsWith(".json") }.map { it.removeSuffix(".json") }.filter { it.matches(ID) }

    /** Newest first; an unreadable record is left out. */
    fun list(): List<Entry> =
        ids().mapNotNull { id -> runCatching { get(id) }.getOrNull() }.sortedWith(EventStoreListComparator())

    fun count(): Int = ids().size

    private fun usedBytes(): Long = dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    /** Bytes that report attachments may still take: free space less the reserve, within the cap. */
    fun attachmentBudget(): Long =
        minOf(dir.usableSpace - RESERVE_BYTES, MAX_BYTES - usedBytes()).coerceAtLeast(0L)

    /** Throws before monitoring when the phone or the event store has no room for more clips. */
    fun ensureCapacity() {
        if (dir.usableSpace < RESERVE_BYTES) throw UiFailure("storage_low")
        if (usedBytes() >= MAX_BYTES) throw UiFailure("storage_limit")
    }

    fun checkpoint(clip: CompletedClip) = synchronized(lock) {
        // A clip that was saved meanwhile needs no checkpoint.
        if (!metadataFile(clip.context.id).baseFile.exists()) journal.checkpoint(clip.context.id, clipMetadata(clip), clip.pcm)
    }

    fun discardCheckpoint(id: String) = synchronized(lock) { journal.discard(id) }

    /** Turns clips left behind by an earlier process into events, each once. */
    fun recoverPending() = synchronized(lock) {
        journal.recoverable { Log.e("AvaBan", "Unreadable checkpoint", it) }.toList().forEach { pending ->
            if (!metadataFile(pending.id).baseFile.exists()) {
                val metadata = JSONObject(pending.meta.toString()).apply {
                    remove("journal_owner")
                    put("recovered_from_checkpoint", true)
                    put("clip_complete", false)
                    put("actual_duration_seconds", pending.pcm.size / 16_000.0)
                }
                writeAudio(pending.id, pending.pcm)
                writeMetadata(pending.id, metadata)
            }
            journal.discard(pending.id)
        }
    }

    /** Saves a monitored clip as an event, then hands it to the event alerts. */
    fun save(clip: CompletedClip) {
        val id = clip.context.id
        val metadata = clipMetadata(clip).put("saved_time", AndroidTime.json(AndroidTime.capture(context)))
        synchronized(lock) {
            writeAudio(id, clip.pcm)
            writeMetadata(id, metadata)
            journal.discard(id)
        }
        EventAlerts.eventSaved(context, entry(id, metadata))
    }

    /** Replaces the model evidence of a saved event; an id not saved yet is left alone. */
    fun addModelEvidence(id: String, evidence: List<ModelEvidence>) {
        update(id) { it.put("model_evidence", JSONArray(evidence.map(::evidenceJson))) }
    }

    /** Saves a quick report with copies of its media; saving the same id again replaces it. */
    fun saveQuickReport(
        id: String,
        threat: String,
        description: String,
        fix: GeoFix,
        uncertain: Boolean,
        media: List<File>,
        environment: EnvironmentSnapshot,
        reportedTime: RecordedTime,
    ) = synchronized(lock) {
        val attachments = media.mapIndexed { index, file ->
            val name = if (index == 0) "$id.media" else "$id.${UUID.randomUUID()}.media"
            val info = ReportMedia.inspect(file)
            val temporary = File(dir, "$name.tmp")
            file.copyTo(temporary, overwrite = true)
            check(temporary.renameTo(File(dir, name))) { "Attachment not saved" }
            info.json().put("file", name)
        }
        val metadata = JSONObject()
            .put("id", id)
            .put("quick_report", true)
            .put("event_epoch_ms", reportedTime.epochMs)
            .put("recorded_time", AndroidTime.json(reportedTime))
            .put("reported_threat", threat)
            .put("description", description)
            .put("location", LocationJournal.locationJson(fix))
            .put(
                "location_status",
                if (uncertain) LocationPolicy.UNCERTAIN else if (fix.source == "manual") "manual" else "available",
            )
            .put("environment", PhoneEnvironment.json(environment))
        ReportAttachments.put(metadata, attachments)
        // Attachments of an earlier save of this id that the new list no longer names go.
        get(id)?.attachments?.map { mediaFile(id, it) }?.filter { old -> attachments.none { it.getString("file") == old.name } }
            ?.forEach(File::delete)
        writeMetadata(id, metadata)
    }

    fun relabel(id: String, label: EventLabel?) {
        update(id) { if (label == null) it.remove("user_label") else it.put("user_label", label.name) }
    }

    fun delete(id: String) = synchronized(lock) {
        val entry = get(id) ?: return@synchronized
        entry.attachments.map { mediaFile(id, it) }.forEach { if (it.exists() && !it.delete()) throw UiFailure("delete_media_error") }
        audioFile(id).let { if (it.exists() && !it.delete()) throw UiFailure("delete_audio_error") }
        // Metadata goes last, so an event that could not be fully removed stays listed.
        metadataFile(id).delete()
        if (metadataFile(id).baseFile.exists()) throw UiFailure("delete_metadata_error")
        journal.discard(id)
    }

    /** Deletes every event and returns how many were deleted. */
    fun deleteAll(): Int = synchronized(lock) { ids().onEach(::delete).size }

    /** Writes a ZIP of the event's metadata, clip and attachments. */
    fun export(id: String, output: OutputStream) {
        val entry = get(id) ?: throw UiFailure("read_failed")
        val name = entry.uniqueName
        ZipOutputStream(output).use { zip ->
            fun add(entryName: String, file: File) {
                zip.putNextEntry(ZipEntry(entryName))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
            zip.putNextEntry(ZipEntry("$name.json"))
            zip.write(entry.metadata.toString(2).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            audioFile(id).takeIf { it.isFile }?.let { add("$name.wav", it) }
            entry.attachments.forEach { add(it.getString("file"), mediaFile(id, it)) }
        }
    }

    /** Changes a saved event's metadata under the store's lock; an unknown id is left alone. */
    internal fun update(id: String, change: (JSONObject) -> Unit) = synchronized(lock) {
        val metadata = get(id)?.metadata ?: return@synchronized
        change(metadata)
        writeMetadata(id, metadata)
    }

    private fun writeMetadata(id: String, metadata: JSONObject) {
        val file = metadataFile(id)
        val output = file.startWrite()
        try {
            output.write(metadata.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    private fun writeAudio(id: String, pcm: ShortArray) {
        val temporary = File(dir, "$id.wav.tmp")
        WavWriter.write(temporary, pcm)
        check(temporary.renameTo(audioFile(id))) { "Audio not saved" }
    }

    private fun clipMetadata(clip: CompletedClip): JSONObject {
        val eventContext = clip.context
        val detection = eventContext.detection
        return JSONObject()
            .put("id", eventContext.id)
            .put("event_epoch_ms", eventContext.eventEpochMs)
            .put("event_elapsed_ms", eventContext.eventElapsedMs)
            .put("recorded_time", eventContext.recordedTime?.let(AndroidTime::json) ?: JSONObject.NULL)
            .put("automatic_label", detection.label.name)
            .put("model_score", detection.score ?: JSONObject.NULL)
            .put("detection_source", detection.source)
            .put("detection_detail", detection.detail)
            .put("detection_anchor", detection.anchor)
            .put("detection_sample", detection.sample)
            .put("top_classes", JSONArray(detection.topClasses.map {
                JSONObject().put("index", it.index).put("name", it.name).put("score", it.score)
            }))
            .put("model_evidence", JSONArray(detection.modelEvidence.map(::evidenceJson)))
            .apply {
                detection.batear?.let { put("batear_detection", batearJson(it)) }
                detection.sensitive?.let { put("sensitive_event", sensitiveJson(detection)) }
                // Batear events carry their own controls in batear_detection.
                if (detection.batear == null) put("sensitivity", eventContext.sensitivity)
            }
            .put("input_rms_db", eventContext.inputRmsDb ?: JSONObject.NULL)
            .put("microphone_device", eventContext.microphoneDevice ?: JSONObject.NULL)
            .put("location", eventContext.location?.let(LocationJournal::locationJson) ?: JSONObject.NULL)
            .put("location_status", eventContext.locationStatus)
            .put("environment", PhoneEnvironment.json(eventContext.environment))
            .put("actual_duration_seconds", clip.pcm.size / 16_000.0)
            .put("pre_audio_available_seconds", clip.preAvailableSamples / 16_000.0)
            .put("missing_prefix_silence_seconds", clip.missingPrefixSamples / 16_000.0)
            .put("clip_complete", clip.complete)
            .put("microphone_silenced_during_clip", clip.microphoneSilenced)
            .put("stop_reason", clip.stopReason ?: JSONObject.NULL)
    }

    private fun evidenceJson(evidence: ModelEvidence) = JSONObject()
        .put("model_id", evidence.modelId)
        .put("model_name", evidence.modelName)
        .put("model_sha256", evidence.modelSha256)
        .put("raw_class_index", evidence.rawClass.index)
        .put("raw_class_mid", evidence.rawClass.mid)
        .put("raw_class_label", evidence.rawClass.name)
        .put("raw_score", evidence.score)
        .put("mapped_threat", evidence.mappedLabel.name)
        .put("window_start_sample", evidence.windowStartSample)
        .put("window_end_sample", evidence.windowEndSample)
        .put("inference_ms", evidence.inferenceMs)
        .put("analysis_input_gain", evidence.inputGain)
        .put("preprocessing", evidence.preprocessing)
        .put("analysis_path", evidence.analysisPath)
        .put("hop_samples", evidence.hopSamples ?: JSONObject.NULL)
        .put("detection_sensitivity", evidence.detectionSensitivity)
        .put("requested_boost", evidence.requestedBoost)
        .put("controls_source", evidence.controlsSource)
        .put("acceptance_threshold", evidence.acceptanceThreshold ?: JSONObject.NULL)

    private fun batearJson(frame: com.galbeno.app.core.BatearFrame) = JSONObject()
        .put("end_sample", frame.endSample)
        .put("raw_rms_db", frame.rawRmsDb)
        .put("fundamental_hz", frame.fundamentalHz)
        .put("snr_linear", frame.snrLinear)
        .put("h2_ratio", frame.h2Ratio)
        .put("h3_ratio", frame.h3Ratio)
        .put("score", frame.score)
        .put("smoothed_score", frame.smoothedScore)
        .put("harmonic_match", frame.harmonicMatch)
        .put("detection_sensitivity", frame.detectionSensitivity)
        .put("requested_boost", frame.requestedBoost)
        .put("input_gain", frame.inputGain)

    private fun sensitiveJson(detection: Detection): JSONObject {
        val event = requireNotNull(detection.sensitive)
        val cue = event.cue
        return JSONObject()
            .put("analysis_state", event.analysisState)
            .put("analysis_scope", event.analysisScope)
            .put("planned_windows", event.plannedWindows)
            .put("completed_windows", event.sounds.size)
            .put("skipped_paths", JSONArray(event.skippedPaths))
            .put("cue_sample", cue.sample)
            .put("cue", JSONObject()
                .put("rms_db", cue.rmsDb).put("baseline_db", cue.baselineDb).put("rise_db", cue.riseDb)
                .put("spectral_change", cue.spectralChange).put("reason", cue.reason)
                .put("sensitivity", cue.sensitivity).put("requested_gain", cue.requestedGain))
            .put("sound_evidence", JSONArray(event.sounds.map { sound ->
                JSONObject()
                    .put("model_id", sound.modelId)
                    .put("model_name", sound.modelName)
                    .put("model_sha256", sound.modelSha256)
                    .put("analysis_path", sound.analysisPath)
                    .put("window_start_sample", sound.start)
                    .put("window_end_sample", sound.end)
                    .put("inference_ms", sound.inferenceMs)
                    .put("analysis_input_gain", sound.inputGain)
                    .put("preprocessing", sound.preprocessing)
                    .put("classes", JSONArray(sound.classes.map {
                        JSONObject().put("index", it.original.index).put("mid", it.original.mid)
                            .put("name", it.original.name).put("score", it.score)
                    }))
            }))
    }

    companion object {
        private val ID = Regex("[a-f0-9-]{36}")
        private val lock = Any()
        /** Checkpoints stamped with this process's owner are never recovered by it. */
        private val OWNER = UUID.randomUUID().toString()
        /** Free space kept on the phone, as for report media. */
        private const val RESERVE_BYTES = 20L * 1024 * 1024
        /** Everything the store may hold: clips, metadata and attachments. */
        private const val MAX_BYTES = 2L * 1024 * 1024 * 1024

        fun nameFor(id: String): String = "avaban-$id"
    }
}

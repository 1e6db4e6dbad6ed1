/*
 * Keeps one JSON record per opening id in a no-backup folder, each written through AtomicFile so a
 * crash leaves either the old or the new content. Before each write it evicts the oldest records
 * until the new bytes fit under MAX_BYTES, counting every file including AtomicFile's .bak and
 * .new files. SharedPreferences hold a sequence counter that orders records and a generation
 * counter that deleteAll raises so that writes begun earlier can be dropped. Every public method
 * locks on one companion object, so all instances in a process take turns.
 */
package com.galbeno.app.location

import android.content.Context
import android.content.SharedPreferences
import android.util.AtomicFile
import com.galbeno.app.core.GeoFix
import com.galbeno.app.core.RecordedTime
import com.galbeno.app.data.AndroidTime
import java.io.File
import java.io.IOException
import java.time.Instant
import kotlin.math.abs
import org.json.JSONException
import org.json.JSONObject

class LocationJournal(private val context: Context) {
    private val dir = File(context.noBackupFilesDir, "location-openings").apply { mkdirs() }
    private val state = context.getSharedPreferences("location_journal_state", Context.MODE_PRIVATE)

    /**
     * Defaults to 0 until deleteAll first raises it; callers read it before slow work and pass it
     * back as expectedGeneration.
     */
    val generation: Long get() = state.getLong("generation", 0)

    /**
     * Matches a 36-character hex-and-dash id followed by .json, .json.bak or .json.new, so
     * AtomicFile's backup and temp files are counted and deleted with their record.
     */
    private fun files() = dir.listFiles().orEmpty().filter { it.name.matches(Regex("[a-f0-9-]{36}\\.json(\\.(bak|new))?")) }
    /**
     * Collapses each id's one to three files to a single base path, the form AtomicFile and read
     * expect.
     */
    private fun bases() = files().map { File(dir, "${it.name.substringBefore(".")}.json") }.distinct()

    /**
     * Returns null for a missing, unreadable or malformed record instead of throwing;
     * AtomicFile.openRead prefers a leftover .bak file.
     */
    private fun read(file: File) = runCatching {
        JSONObject(
            file.let(::AtomicFile).openRead().bufferedReader().use { it.readText() },
        )
    }.getOrNull()

    private fun remove(file: File) {
        val atomic = AtomicFile(file)
        atomic.delete()
        // Throws if any file for this id survives, so callers never subtract bytes that were not
        // freed.
        if (files().any { it.name.substringBefore(".") == file.nameWithoutExtension }) error("Location log deletion failed")
    }

    // Evicts the oldest openings (except protectedId) until reserve more bytes fit under MAX_BYTES.
    private fun trim(
        reserve: Long = 0,
        protectedId: String? = null,
    ) {
        require(reserve <= MAX_BYTES)
        // Unreadable records sort with sequence 0 and so are evicted first; ties fall back to
        // opening time, then file modification time, then name.
        val ordered = bases().filter { it.nameWithoutExtension != protectedId }.map { it to read(it) }
            .sortedWith(compareBy<Pair<File, JSONObject?>> { it.second?.optLong("journal_sequence") ?: 0L }
                .thenBy { it.second?.optLong("opened_at_epoch_ms", it.first.lastModified()) ?: it.first.lastModified() }
                .thenBy { it.first.name })
        var used = files().sumOf { it.length() }
        for ((file, _) in ordered) {
            // Example: used 10,485,500, reserve 400 gives 10,485,900, over 10,485,760, so the
            // first record in order is evicted.
            if (used + reserve <= MAX_BYTES) break
            val freed =
                files().filter { it.name.substringBefore(".") == file.nameWithoutExtension }.sumOf {
                    it.length()
                }
            remove(file)
            used -= freed
        }
        // Reached when even evicting every other record leaves no room, since the protected
        // record's current size stays counted.
        if (used + reserve > MAX_BYTES) error("Location journal capacity exceeded")
    }

    @Throws(IOException::class, JSONException::class)
    fun write(
        id: String,
        epoch: Long,
        fix: GeoFix?,
        status: String,
        uncertain: Boolean,
        openedTime: RecordedTime? = null,
        expectedGeneration: Long? = null,
    ) {
        synchronized(lock) {
            require(id.matches(Regex("[a-f0-9-]{36}")))
            // A deleteAll since the caller read generation makes the write a silent no-op, so
            // stale data is not brought back.
            if (expectedGeneration != null && expectedGeneration != generation) return
            val file = File(dir, "$id.json")
            val old = read(file)
            // A rewrite keeps its first sequence; a new id takes the stored counter plus one,
            // committed synchronously so it is never reused.
            val sequence = old?.optLong("journal_sequence")?.takeIf { it > 0 } ?: state.getLong("sequence", 0).plus(1).also {
                check(state.edit().putLong("sequence", it).commit())
            }
            val updatedTime = AndroidTime.capture(context)
            val json =
                JSONObject().apply {
                    put("schema_version", 2)
                    put("opening_id", id)
                    put("journal_sequence", sequence)
                    put("opened_at_epoch_ms", epoch)
                    put("opened_at_utc", openedTime?.instant?.toString() ?: Instant.ofEpochMilli(epoch).toString())
                    // With no openedTime given, the earlier opening_timestamp is kept rather than
                    // cleared.
                    put("opening_timestamp", openedTime?.let(AndroidTime::json) ?: old?.optJSONObject("opening_timestamp") ?: JSONObject.NULL)
                    put("updated_at_utc", updatedTime.instant.toString())
                    put("updated_at_epoch_ms", updatedTime.epochMs)
                    put("updated_timestamp", AndroidTime.json(updatedTime))
                    put("location_status", status)
                    put("location_uncertain", uncertain)
                    put("location", fix?.let { locationJson(it) } ?: JSONObject.NULL)
                }.toString(2)
            val bytes = json.toByteArray()
            // The record's own id is protected so updating it never evicts it.
            trim(bytes.size.toLong(), id)
            val atomic = AtomicFile(file)
            val output = atomic.startWrite()
            try {
                output.write(bytes)
                atomic.finishWrite(output)
            } catch (e: Exception) {
                // Discards the partial write, leaving the previous content in place, then
                // rethrows.
                atomic.failWrite(output)
                throw e
            }
        }
    }

    fun list(): List<JSONObject> = synchronized(lock) {
        // Enforces the cap on reads as well, which can delete records if the folder grew past it.
        trim()
        bases().mapNotNull(::read).sortedWith(compareByDescending<JSONObject> { it.optLong("journal_sequence") }.thenByDescending { it.optLong("opened_at_epoch_ms") })
    }

    fun deleteAll(): Int = synchronized(lock) {
        // Raised before deletion so a concurrent caller holding the old generation is rejected
        // even if a removal throws partway.
        check(state.edit().putLong("generation", generation + 1).commit())
        // Returns the number of ids removed; a failed removal throws and stops the rest.
        bases().onEach(::remove).size
    }

    fun usedBytes() = synchronized(lock) { files().sumOf { it.length() } }

    companion object {
        /**
         * Shared by all instances, so separate journals on the same folder cannot interleave trims
         * and writes.
         */
        private val lock = Any()

        const val MAX_BYTES = 10L * 1024 * 1024

        fun locationJson(fix: GeoFix) = JSONObject().apply {
            put("latitude", fix.latitude)
            put("longitude", fix.longitude)
            put("source", fix.source)
            put("provider", fix.provider)
            put("mock", fix.mock)
            put("accuracy_meters", fix.accuracyMeters ?: JSONObject.NULL)
            // The bound check fails for NaN and infinities, so only finite altitudes are stored,
            // and never for manual picks.
            put("altitude_wgs84_meters", fix.altitudeMeters?.takeIf { fix.source != "manual" && abs(it) <= Double.MAX_VALUE } ?: JSONObject.NULL)
            put(
                "vertical_accuracy_meters",
                fix.verticalAccuracyMeters?.takeIf { fix.source != "manual" && fix.altitudeMeters != null && abs(it) <= Float.MAX_VALUE && it >= 0f } ?: JSONObject.NULL,
            )
            put("fix_epoch_ms", fix.fixEpochMs)
            put("fix_elapsed_realtime_ms", fix.fixElapsedMs ?: JSONObject.NULL)
            put("fix_elapsed_realtime_nanos", fix.fixElapsedRealtimeNanos ?: JSONObject.NULL)
            put("fix_elapsed_uncertainty_nanos", fix.fixElapsedUncertaintyNanos ?: JSONObject.NULL)
            put("manual_selection_timestamp", fix.selectedTime?.let(AndroidTime::json) ?: JSONObject.NULL)
            put("fix_offset_from_event_ms", fix.offsetFromEventMs ?: JSONObject.NULL)
            put(
                "describes",
                if (fix.source == "manual") "user_selected_location_not_sound_source_location" else "phone_location_not_sound_source_location",
            )
        }

        @Throws(JSONException::class)
        fun parseLocation(json: JSONObject) = GeoFix(
            json.getDouble("latitude"),
            json.getDouble("longitude"),
            if (json.isNull("accuracy_meters")) null else json.getDouble("accuracy_meters").toFloat(),
            json.getLong("fix_epoch_ms"),
            if (json.isNull("fix_elapsed_realtime_ms")) null else json.getLong("fix_elapsed_realtime_ms"),
            json.getString("provider"),
            json.optBoolean("mock"),
            if (json.isNull("fix_offset_from_event_ms")) null else json.getLong("fix_offset_from_event_ms"),
            json.getString("source"),
            if (json.isNull("fix_elapsed_realtime_nanos")) null else json.getLong("fix_elapsed_realtime_nanos"),
            if (json.isNull("fix_elapsed_uncertainty_nanos")) null else json.getDouble("fix_elapsed_uncertainty_nanos"),
            AndroidTime.read(json.optJSONObject("manual_selection_timestamp")),
            if (json.isNull("altitude_wgs84_meters")) null else json.getDouble("altitude_wgs84_meters").takeIf { abs(it) <= Double.MAX_VALUE },
            if (json.isNull("vertical_accuracy_meters")) null else json.getDouble("vertical_accuracy_meters").toFloat().takeIf { abs(it) <= Float.MAX_VALUE && it >= 0f },
        )
    }
}

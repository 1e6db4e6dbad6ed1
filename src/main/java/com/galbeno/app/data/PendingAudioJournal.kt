/*
 * Keeps a crash-recovery journal of recorded audio under root, with one JSON metadata record and
 * one little-endian 16-bit PCM file per id. checkpoint is called repeatedly with the growing
 * sample array; it rewrites the metadata atomically and appends only the samples past what is
 * already on disk. recoverable later yields only records stamped by a different owner, so an
 * instance skips its own live entries. discard writes a tombstone before deleting files, so an
 * interrupted removal is finished on the next scan.
 */
package com.galbeno.app.data

import android.util.AtomicFile
import com.galbeno.app.core.CLIP_SAMPLES
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class PendingAudioJournal(private val root: File, private val owner: String) {
    data class Recovered(val id: String, val meta: JSONObject, val pcm: ShortArray)
    /**
     * Ids must be 36 characters of lowercase hex and dashes, which keeps every derived path inside
     * root; the directory is created on demand, so every caller can assume it exists.
     */
    private fun base(id: String): File {
        require(id.matches(Regex("[a-f0-9-]{36}"))); root.mkdirs(); return File(root, id)
    }
    fun pcmBytes(id: String) = File(base(id).path + ".pcm").length()
    fun checkpoint(id: String, meta: JSONObject, pcm: ShortArray) {
        require(pcm.size <= CLIP_SAMPLES)
        val stem = base(id); val audio = File(stem.path + ".pcm")
        // accepted counts whole samples already on disk, e.g. 2001 bytes gives 1000. If the file
        // already holds more samples than pcm, the call returns before touching either file.
        val accepted = (audio.length() / 2).toInt(); if (accepted > pcm.size) return
        // Replace the file so an interrupted write can leave only the old revision or
        // the new revision, never an incompletely modified current record.
        val atomic = AtomicFile(File(stem.path + ".json")); val out = atomic.startWrite()
        try {
            out.write(JSONObject(meta.toString()).put("journal_owner", owner).toString().toByteArray()); atomic.finishWrite(out)
        } catch (t: Throwable) { atomic.failWrite(out); throw t }
        // Truncating to accepted*2 drops a trailing odd byte, then the loop appends samples from
        // index accepted onward; with 1000 on disk and a 1500-sample pcm the file ends at 3000
        // bytes.
        RandomAccessFile(audio, "rw").use { file ->
            file.setLength(accepted * 2L)
            file.seek(accepted * 2L); val buffer = ByteBuffer.allocate(32_768).order(ByteOrder.LITTLE_ENDIAN)
            pcm.indices.drop(accepted).forEach { i ->
                if (buffer.remaining() < 2) { file.write(buffer.array(), 0, buffer.position()); buffer.clear() }
                buffer.putShort(pcm[i])
            }
            // The last partial buffer is written and the descriptor synced, so the appended
            // samples reach storage before checkpoint returns.
            if (buffer.position() > 0) file.write(buffer.array(), 0, buffer.position()); file.fd.sync()
        }
    }
    /**
     * Ids come from both .json and .json.bak names because AtomicFile may leave only the backup.
     * The sequence is lazy, so records are read only as it is consumed, and an exception from one
     * record goes to onError while that record is skipped.
     */
    fun recoverable(onError: (Throwable) -> Unit): Sequence<Recovered> =
        (root.listFiles().orEmpty().map { it.name }
            .filter { it.matches(Regex("[a-f0-9-]{36}\\.json(\\.bak)?")) }
            .map { it.substringBefore('.') }.distinct().asSequence()).mapNotNull { id ->
            try {
                val stem = base(id); val meta = JSONObject(AtomicFile(File(stem.path + ".json")).openRead()
                    .bufferedReader().use { it.readText() })
                // A tombstone means an earlier discard stopped part-way, so it is finished here.
                if (meta.optBoolean("journal_discarded")) { discard(id); return@mapNotNull null }
                // Records stamped with this instance's owner are still being written, not
                // leftovers.
                if (meta.optString("journal_owner") == owner) return@mapNotNull null
                require(meta.getString("id") == id)
                val audio = File(stem.path + ".pcm")
                // Audio shorter than one sample has nothing to recover and is removed with its
                // metadata.
                if (!audio.exists() || audio.length() < 2) { discard(id); return@mapNotNull null }
                require(audio.length() <= 960_000)
                val buffer = ByteBuffer.wrap(audio.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
                Recovered(id, meta, ShortArray(buffer.remaining() / 2) { buffer.short })
            } catch (t: Exception) { onError(t); null }
        }
    /**
     * The tombstone is written first, so if deletion stops after the audio is gone, recoverable
     * sees journal_discarded and retries instead of yielding metadata without audio. The last
     * check throws IllegalStateException if the record, its backup or a pending new file survived.
     */
    fun discard(id: String) { val stem = base(id); val metadata = File(stem.path + ".json")
        val atomic = AtomicFile(metadata); if (metadata.exists() || File(metadata.path + ".bak").exists()) { val out = atomic.startWrite(); try { out.write(JSONObject().put("id", id).put("journal_discarded", true).toString().toByteArray()); atomic.finishWrite(out) } catch (t: Throwable) { atomic.failWrite(out); throw t } }
        val audio = File(stem.path + ".pcm"); check(!audio.exists() || audio.delete()); atomic.delete()
        check(listOf("", ".bak", ".new").none { File(metadata.path + it).exists() }) }
    /**
     * Deletes every entry in root, throwing IllegalStateException at the first delete that fails
     * and leaving the later entries.
     */
    fun clear() { root.listFiles().orEmpty().forEach { check(it.delete()) } }
}

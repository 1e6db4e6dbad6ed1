/*
 * Holds one quick-report draft as a JSON record in an AtomicFile inside a per-id no-backup
 * directory, next to its media files. open reuses the draft id remembered in the quick_report
 * preferences or creates one. The record is loaded once at construction, every change is saved
 * through persist, and attachment lists are read and written through ReportAttachments.
 */
package com.galbeno.app.data

import android.content.Context
import android.util.AtomicFile
import com.galbeno.app.ui.UiFailure
import org.json.JSONObject
import java.io.File
import java.util.UUID

class QuickReportDraft(private val context: Context, val id: String) {
    init {
        require(id.matches(Regex("[a-f0-9-]{36}")))
    }
    val directory = File(context.noBackupFilesDir, "report-drafts/$id").apply { mkdirs() }
    private val record = AtomicFile(File(directory, "draft.json"))
    /**
     * A missing or unparsable record yields an empty draft rather than an error.
     */
    var json: JSONObject = runCatching {
        JSONObject(record.openRead().bufferedReader().use { it.readText() })
    }.getOrDefault(JSONObject())
        private set
    val attachments: List<JSONObject> get() = ReportAttachments.read(json)
    val attachment: File get() = attachments.firstOrNull()?.let(::mediaFile) ?: File(directory, "media")
    /**
     * Only "media" or an id-shaped .media name is accepted, so an entry cannot point outside
     * directory; entries without draft_file map to "media".
     */
    fun mediaFile(item: JSONObject): File {
        val name = item.optString("draft_file", "media")
        require(name == "media" || name.matches(Regex("[a-f0-9-]{36}\\.media")))
        return File(directory, name)
    }

    fun replaceAttachments(items: List<JSONObject>) {
        // The deep copy is restored if the put or the save fails, so json in memory keeps matching
        // what is on disk.
        val old = JSONObject(json.toString())
        try { ReportAttachments.put(json, items); persist() }
        catch (t: Exception) { json = old; throw t }
    }

    fun removeAttachment(index: Int) {
        val list = attachments.toMutableList(); val removed = mediaFile(list.removeAt(index))
        replaceAttachments(list)
        // The file is deleted only after the shortened list is saved, so a failed save leaves the
        // still-listed media in place.
        removed.delete()
    }
    fun persist() {
        val output = record.startWrite()
        try {
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            record.finishWrite(output)
        } catch (exception: Exception) {
            record.failWrite(output)
            throw UiFailure("report_save_error")
        }
    }
    fun discard() {
        directory.deleteRecursively()
        context.getSharedPreferences("quick_report", 0).let {
            // The stored id is cleared only if it still names this draft, so a newer draft's
            // pointer survives.
            if (it.getString("draft_id", null) == id) it.edit().remove("draft_id").apply()
        }
    }

    companion object {
        fun open(context: Context): QuickReportDraft {
            val preferences = context.getSharedPreferences("quick_report", 0)
            // A stored id that fails the id pattern is replaced with a fresh UUID, which apply
            // saves asynchronously.
            val id = preferences.getString("draft_id", null)
                ?.takeIf { it.matches(Regex("[a-f0-9-]{36}")) }
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("draft_id", it).apply() }
            return QuickReportDraft(context, id)
        }
    }
}

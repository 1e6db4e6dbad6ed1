/*
 * Holds a media item's MIME type, byte size and optional duration, and round-trips them through
 * JSON, with a missing duration written and read as JSON null.
 */
package com.galbeno.app.data

import org.json.JSONObject

data class MediaInfo(val mime: String, val bytes: Long, val durationMs: Long? = null) {
    val video: Boolean get() = mime.startsWith("video/")
    fun json(): JSONObject = JSONObject().put("mime_type", mime).put("bytes", bytes).put("duration_ms", durationMs ?: JSONObject.NULL)
    companion object {
        fun from(json: JSONObject) = MediaInfo(json.getString("mime_type"), json.getLong("bytes"), if (json.isNull("duration_ms")) null else json.getLong("duration_ms"))
    }
}

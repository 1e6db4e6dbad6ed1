/*
 * Reads and writes a report's attachment list inside its JSON, keeping both the attachments array
 * and a single attachment key, and extracts the file suffix of an attachment named after its
 * report id.
 */
package com.galbeno.app.data

import org.json.JSONArray
import org.json.JSONObject

object ReportAttachments {
    /**
     * Prefers the array, falls back to the single object, and otherwise returns empty; a
     * JSONObject.NULL single key counts as absent.
     */
    fun read(json: JSONObject): List<JSONObject> =
        json.optJSONArray("attachments")?.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }
        } ?: json.optJSONObject("attachment")?.let { listOf(it) } ?: emptyList()

    fun put(json: JSONObject, items: List<JSONObject>) {
        json.put("attachments", JSONArray().also { array -> items.forEach(array::put) })
        // Mirror the first item under the single-attachment key that read() falls back to.
        json.put("attachment", items.firstOrNull() ?: JSONObject.NULL)
    }

    fun eventSuffix(id: String, item: JSONObject): String {
        require(id.matches(Regex("[a-f0-9-]{36}")))
        val file = item.getString("file")
        // For a file named id + ".media" the suffix is "media"; a name without the id prefix, or
        // with another suffix shape, throws IllegalArgumentException.
        require(file.startsWith("$id.")); val suffix = file.removePrefix("$id.")
        require(suffix == "media" || suffix.matches(Regex("[a-f0-9-]{36}\\.media")))
        return suffix
    }
}

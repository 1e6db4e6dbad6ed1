/*
 * Saves and undoes per-model detection calibration in the "app_settings" preferences. Before
 * `apply` writes new sensitivity and boost values, it snapshots every key it may touch into one
 * JSON string under BACKUP. `restore` writes that snapshot back and deletes it, so only one
 * calibration can be undone. `canRestore` reports whether such a snapshot exists.
 */
package com.galbeno.app.calibration

import android.content.Context
import android.content.SharedPreferences
import com.galbeno.app.core.ModelControls
import com.galbeno.app.data.AppSettings
import com.galbeno.app.ml.ModelCatalog
import org.json.JSONException
import org.json.JSONObject

object CalibrationSettings {
    private const val BACKUP = "calibration_previous_controls"
    /**
     * This is a getter, so the key list is rebuilt from the model catalog on each access. It
     * covers the global keys plus three keys for every catalog model, not only the ones being
     * calibrated.
     */
    private val keys get() = listOf("sensitivity","batear_sensitivity","batear_boost","calibration_reference","calibration_applied_ms") +
        ModelCatalog.all.flatMap{m -> listOf("model_controls_${m.id}_custom","model_controls_${m.id}_sensitivity","model_controls_${m.id}_boost")}

    @Throws(JSONException::class)
    fun apply(context: Context, controls: Map<String, ModelControls>, sensitivity: Double, referenceId: String) {
        // Fails with IllegalArgumentException before anything is read or written. An empty map, a
        // NaN or infinite sensitivity, or a negative sensitivity is rejected.
        require(controls.isNotEmpty() && sensitivity.isFinite() && sensitivity >= 0)
        // A reference without a target only calibrates gain, so existing sensitivities are kept
        val app = AppSettings(context); val gainOnly = CalibrationReference.spec(referenceId).target == null
        // Each id must be a currently selected model, or "batear" while it is enabled. Otherwise
        // nothing is written.
        require(controls.keys.all{ it in app.selectedModels || it == "batear" && app.batearEnabled })
        // Keys that are absent are recorded as JSONObject.NULL so that restore can remove them
        // instead of leaving calibrated values behind.
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE); val backup = JSONObject(); keys.forEach{backup.put(it, prefs.all[it] ?: JSONObject.NULL)}
        // Doubles are stored as strings, and the backup goes into the same editor, so it is
        // committed together with the new values.
        val editor = prefs.edit().putString(BACKUP, backup.toString()).putString("sensitivity", sensitivity.toString())
        controls.forEach { (id, value) ->
            if (id == "batear") editor.putString("batear_sensitivity", (if (gainOnly) app.batearSensitivity else value.sensitivity).toString()).putString("batear_boost", value.boost.toString())
            else editor.putBoolean("model_controls_${id}_custom", true).putString("model_controls_${id}_sensitivity", (if (gainOnly) app.modelControls(id).sensitivity else value.sensitivity).toString()).putString("model_controls_${id}_boost", value.boost.toString())
        }
        // All edits land in one asynchronous `apply()`, so readers never see the backup without
        // the new controls.
        editor.putString("calibration_reference", referenceId).putLong("calibration_applied_ms", System.currentTimeMillis()).apply()
    }
    fun canRestore(context: Context) = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).contains(BACKUP)
    fun restore(context: Context) {
        val prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE); val json = prefs.getString(BACKUP, null) ?: return; val backup = JSONObject(json); val editor = prefs.edit()
        // Booleans and Longs keep their type, other numbers and strings are written as strings,
        // and nulls remove the key. Any other type throws before `apply`, so the stored settings
        // are left unchanged.
        keys.forEach { key -> when (val value = backup.opt(key)) { null, JSONObject.NULL -> editor.remove(key); is Boolean -> editor.putBoolean(key, value); is Long -> editor.putLong(key, value); is Number -> editor.putString(key, value.toString()); is String -> editor.putString(key, value); else -> error("Invalid calibration backup") } }
        // Removing the backup in the same commit makes `canRestore` false afterwards.
        editor.remove(BACKUP).apply()
    }
}

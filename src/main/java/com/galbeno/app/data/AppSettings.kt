/*
 * Wraps the private "app_settings" SharedPreferences store as typed properties for alerts,
 * acoustic model choice, per-model sensitivity and boost, the sensitive-event filter and the
 * preferred microphone. The constructor runs one-time migrations before any property is read, so
 * the setup and permission flags are present afterwards. Numbers are written as strings by
 * saveNumber and read back through numeric, which also accepts stored Number values and falls back
 * to defaults on bad ones. Instance setters write with apply, while resetDefaults writes with
 * commit, checks each result, and then clears location, consent and calibration state.
 */
package com.galbeno.app.data

import android.content.Context
import android.media.AudioDeviceInfo
import android.os.Build
import com.galbeno.app.calibration.CalibrationSession
import com.galbeno.app.core.AudioNumbers
import com.galbeno.app.core.ModelControls
import com.galbeno.app.health.HardwareBenchmark
import com.galbeno.app.location.LocationSettings
import com.galbeno.app.maps.OfflineMapStore
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.notifications.EventAlerts
import com.galbeno.app.service.MonitorRuntime
import com.galbeno.app.ui.MicrophoneInputs
import com.galbeno.app.ui.UiFailure

class AppSettings(
    context: Context
) {
    private val prefs = context.getSharedPreferences(
        "app_settings",
        Context.MODE_PRIVATE
    )

    /**
     * The steps run in this order because the microphone default below reads modelSetupCompleted,
     * which the first step has just written; Editor.apply updates the in-memory values at once, so
     * that read already sees the new flag.
     */
    init {
        if (!prefs.contains("model_setup_completed")) {
            // Installs that already hold settings count as set up; new installs go through model setup.
            val existingInstall = prefs.contains("language") ||
                prefs.contains("acoustic_models") ||
                prefs.contains("protect_hardware") ||
                context.getSharedPreferences("location_ui", Context.MODE_PRIVATE)
                    .getBoolean("asked", false)
            // acoustic_models is written only when absent, so a stored choice survives: existing
            // installs get just "yamnet", and new installs get every catalog id.
            val editor = prefs.edit()
            if (!prefs.contains("acoustic_models")) {
                editor.putStringSet(
                    "acoustic_models",
                    if (existingInstall) setOf("yamnet") else ModelCatalog.all.map { it.id }.toSet()
                )
            }
            // New installs store false here, so modelSetupCompleted stays false until
            // completeModelSetup runs.
            editor.putBoolean("model_setup_completed", existingInstall)
                .apply()
        }
        // Installs that completed model setup are not asked for the microphone permission again.
        if (!prefs.contains("initial_microphone_permission_asked")) {
            prefs.edit()
                .putBoolean("initial_microphone_permission_asked", modelSetupCompleted)
                .apply()
        }
        // Turn hardware protection off once; any later manual choice is preserved.
        if (!prefs.getBoolean("hardware_off_default_v2", false)) {
            // resetDefaults writes hardware_off_default_v2 as true, so this step does not run
            // again after a reset.
            prefs.edit()
                .putBoolean("protect_hardware", false)
                .putBoolean("hardware_off_default_v2", true)
                .apply()
        }
    }

    var batearEnabled: Boolean
        get() = prefs.getBoolean("batear_enabled", false)
        set(value) = prefs.edit().putBoolean("batear_enabled", value).apply()

    // Disabled by default.
    var microphoneDebug: Boolean
        get() = prefs.getBoolean("microphone_debug", false)
        set(value) = prefs.edit().putBoolean("microphone_debug", value).apply()

    var protectHardware: Boolean
        get() = prefs.getBoolean("protect_hardware", false)
        set(value) = prefs.edit().putBoolean("protect_hardware", value).apply()

    /**
     * Unlike the other flags here, event notifications default to true when never set.
     */
    var eventNotifications: Boolean
        get() = prefs.getBoolean("event_notifications", true)
        set(value) = prefs.edit().putBoolean("event_notifications", value).apply()

    var eventNotificationSound: Boolean
        get() = prefs.getBoolean("event_notification_sound", false)
        set(value) = prefs.edit().putBoolean("event_notification_sound", value).apply()

    // Disabled by default.
    var smsNotifications: Boolean
        get() = prefs.getBoolean("sms_notifications", false)
        set(value) = prefs.edit().putBoolean("sms_notifications", value).apply()

    /**
     * The getter returns an empty string when unset. The setter throws IllegalArgumentException
     * and stores nothing unless it gets an empty string or a value EventAlerts.normalizeNumber
     * leaves unchanged.
     */
    var smsNumber: String
        get() = prefs.getString("sms_number", "") ?: ""
        set(value) {
            // Accept only an empty value or an already normalized number.
            require(value.isEmpty() || EventAlerts.normalizeNumber(value) == value)
            prefs.edit().putString("sms_number", value).apply()
        }

    var eventNotificationPermissionAsked: Boolean
        get() = prefs.getBoolean("event_notification_permission_asked", false)
        set(value) = prefs.edit().putBoolean("event_notification_permission_asked", value).apply()

    var initialMicrophonePermissionAsked: Boolean
        get() = prefs.getBoolean("initial_microphone_permission_asked", false)
        set(value) = prefs.edit().putBoolean("initial_microphone_permission_asked", value).apply()

    var protectModels: Boolean
        get() = prefs.getBoolean("protect_models", false)
        set(value) = prefs.edit().putBoolean("protect_models", value).apply()

    var protectMonitoring: Boolean
        get() = prefs.getBoolean("protect_monitoring", false)
        set(value) = prefs.edit().putBoolean("protect_monitoring", value).apply()

    /**
     * When the key is missing, the getter returns every catalog id. Both directions copy with
     * toSet, so callers never hold the set that SharedPreferences manages. The setter throws on an
     * empty set or any id not in ModelCatalog.
     */
    var selectedModels: Set<String>
        get() = prefs.getStringSet("acoustic_models", ModelCatalog.all.map { it.id }.toSet())!!.toSet()
        set(value) {
            require(value.isNotEmpty() && value.all { id -> ModelCatalog.all.any { it.id == id } })
            prefs.edit().putStringSet("acoustic_models", value.toSet()).apply()
        }

    /**
     * Only the constructor, completeModelSetup and resetDefaults write this flag.
     */
    val modelSetupCompleted: Boolean get() = prefs.getBoolean("model_setup_completed", false)

    /**
     * Stores the selection and the flag in one editor, so they are written together. It uses the
     * same validation as the selectedModels setter.
     */
    fun completeModelSetup(models: Set<String>) {
        require(models.isNotEmpty() && models.all { id -> ModelCatalog.all.any { it.id == id } })
        prefs.edit()
            .putStringSet("acoustic_models", models.toSet())
            .putBoolean("model_setup_completed", true)
            .apply()
    }

    /**
     * Reads through prefs.all, so a value stored as any Number type or as a string both work. For
     * example, a Float 0.5 under audio_boost with min 1.0 is below min and yields the default 8.0.
     * NaN, infinity or an unparsable string also yield the default.
     */
    private fun numeric(key: String, default: Double, min: Double = 0.0): Double = when (val value = prefs.all[key]) {
        is Number -> value.toDouble().takeIf { it.isFinite() && it >= min } ?: default
        is String -> AudioNumbers.parse(value, min) ?: default
        else -> default
    }

    /**
     * Throws IllegalArgumentException for NaN, infinity or values below min. For example, an audio
     * boost of 0.5 is rejected. Accepted values are stored as Double.toString text, such as
     * "12.5".
     */
    private fun saveNumber(key: String, value: Double, min: Double = 0.0) {
        require(value.isFinite() && value >= min)
        prefs.edit().putString(key, value.toString()).apply()
    }

    /**
     * Sensitivities use min 0.0 and default to 100.0. The boosts below use min 1.0, and getter and
     * setter share the same min, so any value that saves also reads back.
     */
    var sensitivity: Double
        get() = numeric("sensitivity", 100.0)
        set(value) { saveNumber("sensitivity", value) }

    var audioBoost: Double
        get() = numeric("audio_boost", 8.0, 1.0)
        set(value) { saveNumber("audio_boost", value, 1.0) }

    var modelSensitivity: Double
        get() = numeric("model_sensitivity", 100.0)
        set(value) { saveNumber("model_sensitivity", value) }

    var batearSensitivity: Double
        get() = numeric("batear_sensitivity", 100.0)
        set(value) { saveNumber("batear_sensitivity", value) }

    /**
     * The default of 1.0 is equal to this boost's minimum.
     */
    var batearBoost: Double
        get() = numeric("batear_boost", 1.0, 1.0)
        set(value) { saveNumber("batear_boost", value, 1.0) }

    // Models obtain independent controls when enabled; otherwise they use the general model values.
    private fun modelKey(id: String): String {
        // Every per-model method passes through here, so an unknown id throws before anything is
        // read or written. For example, "yamnet" gives the prefix "model_controls_yamnet", which
        // takes the suffixes _custom, _sensitivity and _boost.
        require(ModelCatalog.all.any { it.id == id })
        return "model_controls_$id"
    }
    fun hasModelOverride(id: String) = prefs.getBoolean("${modelKey(id)}_custom", false)
    /**
     * Enabling copies the current general values into per-model keys only when those keys are
     * absent, so re-enabling keeps earlier per-model values. For example, with general sensitivity
     * 80 and boost 4, the first enable stores "80.0" and "4.0". Disabling only clears the flag and
     * leaves the values stored.
     */
    fun setModelOverride(id: String, enabled: Boolean) {
        val key = modelKey(id)
        val editor = prefs.edit()
        if (enabled) {
            if (!prefs.contains("${key}_sensitivity")) editor.putString("${key}_sensitivity", modelSensitivity.toString())
            if (!prefs.contains("${key}_boost")) editor.putString("${key}_boost", audioBoost.toString())
        }
        editor.putBoolean("${key}_custom", enabled)
        editor.apply()
    }
    /**
     * Per-model defaults of 100.0 and 8.0 match the general defaults. The last argument marks
     * whether the values came from the override or from the general settings.
     */
    fun modelControls(id: String): ModelControls {
        val key = modelKey(id)
        return if (hasModelOverride(id)) {
            ModelControls(
                numeric("${key}_sensitivity", 100.0),
                numeric("${key}_boost", 8.0, 1.0),
                "model_override"
            )
        } else ModelControls(modelSensitivity, audioBoost, "general")
    }
    /**
     * These setters write even while the override is off; the values only take effect once
     * hasModelOverride returns true.
     */
    fun setModelSensitivity(id: String, value: Double) = saveNumber("${modelKey(id)}_sensitivity", value)
    fun setModelBoost(id: String, value: Double) = saveNumber("${modelKey(id)}_boost", value, 1.0)

    var sensitiveEvents: Boolean
        get() = prefs.getBoolean("sensitive_events", false)
        set(value) = prefs.edit().putBoolean("sensitive_events", value).apply()
    var sensitiveRejectNonThreat: Boolean
        get() = prefs.getBoolean("sensitive_reject_non_threat", false)
        set(value) = prefs.edit().putBoolean("sensitive_reject_non_threat", value).apply()
    var sensitiveSensitivity: Double
        get() = numeric("sensitive_sensitivity", 100.0)
        set(value) = saveNumber("sensitive_sensitivity", value)
    var sensitiveBoost: Double
        get() = numeric("sensitive_boost", 8.0, 1.0)
        set(value) = saveNumber("sensitive_boost", value, 1.0)
    /**
     * The setter rejects blank labels and trims the rest, so "dog" and " dog " collapse into one
     * stored entry.
     */
    var sensitiveIgnoredLabels: Set<String>
        get() = prefs.getStringSet("sensitive_ignored_labels", emptySet())!!.toSet()
        set(value) { require(value.all(String::isNotBlank)); prefs.edit().putStringSet("sensitive_ignored_labels", value.map { it.trim() }.toSet()).apply() }

    val preferredInputName: String? get() = prefs.getString("input_name", null)
    /**
     * The order matters because chooseInput removes input_system_default; setting the flag first
     * would undo it.
     */
    fun chooseSystemInput() {
        chooseInput(null)
        prefs.edit().putBoolean("input_system_default", true).apply()
    }

    /**
     * Any explicit choice, including null, clears the system-default flag. Null also drops the
     * stored device, so preferredInput falls back to an external input. The address is stored only
     * on API 28 and later, because AudioDeviceInfo.address exists only there; otherwise an empty
     * string is stored.
     */
    fun chooseInput(device: AudioDeviceInfo?) {
        val editor = prefs.edit().remove("input_system_default")
        if (device == null) editor.remove("input_id").remove("input_name").remove("input_type").remove("input_address")
        else editor.putInt("input_id", device.id)
            .putString("input_name", device.productName.toString())
            .putInt("input_type", device.type)
            .putString("input_address", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) device.address else "")
        editor.apply()
    }

    val hasPreferredInput: Boolean get() = prefs.contains("input_id")
    val systemDefaultInput: Boolean get() = prefs.getBoolean("input_system_default", false)

    fun preferredInput(available: List<AudioDeviceInfo>): AudioDeviceInfo? {
        if (!hasPreferredInput) {
            // Without a stored choice, use an external input unless the system default was chosen.
            return if (systemDefaultInput) null else MicrophoneInputs.external(available)
        }
        val type = prefs.getInt("input_type", -1)
        val name = preferredInputName
        val address = prefs.getString("input_address", "")
        // Candidates must match the stored type and product name exactly; every later step only
        // narrows this list.
        val sameSpecification = available.filter { it.type == type && it.productName.toString() == name }
        if (!address.isNullOrEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A stored address that is missing or ambiguous yields no input instead of another microphone.
            return sameSpecification.singleOrNull { it.address == address }
        }
        // Without an address, accept exact type, product and numeric ID or a single matching candidate;
        // otherwise return no input.
        return sameSpecification.firstOrNull { it.id == prefs.getInt("input_id", -1) }
            ?: sameSpecification.singleOrNull()
    }

    companion object {
        /**
         * Restores settings to install defaults, keeping the profile name. Fails while monitoring,
         * calibration or a hardware benchmark is running.
         */
        fun resetDefaults(context: Context) {
            // Throws before anything is changed, so a busy state never leaves a partial reset.
            if (MonitorRuntime.active || CalibrationSession.busy || HardwareBenchmark.running) {
                throw UiFailure("defaults_busy")
            }
            val preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            val profile = preferences.getString("profile_name", null)
            // SharedPreferences applies clear before the puts in the same editor, whatever the
            // call order, so the values written here survive. Because model_setup_completed is
            // present after the reset, the constructor skips its migration step; the model setup
            // flag is false, so setup runs again. initial_microphone_permission_asked is cleared,
            // so the next constructor sets it to false.
            val committed = preferences.edit()
                .clear()
                .putStringSet("acoustic_models", ModelCatalog.all.map { it.id }.toSet())
                .putBoolean("model_setup_completed", false)
                .putBoolean("hardware_off_default_v2", true)
                .apply {
                    // This apply is Kotlin's scope function on the editor, not Editor.apply; the
                    // write happens only at commit.
                    if (profile != null) putString("profile_name", profile)
                }
                .commit()
            // A failed commit throws IllegalStateException here, before the location, map, consent
            // and calibration stores are reset.
            check(committed)

            // Reset location and offline map selection, consent and calibration.
            LocationSettings(context).resetSelection()
            OfflineMapStore(context).select("")

            // The consent store is cleared and committed synchronously, and the result is checked
            // in the same way as the settings commit.
            val consentCommitted = context.getSharedPreferences("consent", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit()
            check(consentCommitted)
            // Calibration is cleared last, only after both commits have succeeded.
            CalibrationSession.clear()
        }
    }
}

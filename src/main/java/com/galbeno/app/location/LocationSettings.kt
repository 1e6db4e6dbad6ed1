/*
 * Keeps location state in a private SharedPreferences file: a manual point, an uncertainty flag,
 * and the current opening with its id, capture time, journal generation and recorded fix. Each
 * opening starts with beginOpening, which turns the previous opening's point into the comparison
 * reference. rememberOpening then stores the new opening's point, and assessDeviceFix checks
 * device fixes against that reference. Coordinates are stored as raw double bits in Long entries.
 */
package com.galbeno.app.location

import android.content.Context
import android.content.SharedPreferences
import com.galbeno.app.core.Coordinates
import com.galbeno.app.core.GeoFix
import com.galbeno.app.core.LocationPolicy
import com.galbeno.app.core.RecordedTime
import com.galbeno.app.data.AndroidTime
import org.json.JSONObject
import java.util.UUID

/** Durable location state. */
class LocationSettings(private val context: Context) {
    private val prefs = context.getSharedPreferences("location_v2", Context.MODE_PRIVATE)

    /**
     * Both the flag and a stored point are needed, so a leftover true flag with no point reads as
     * disabled.
     */
    val manualEnabled: Boolean get() = prefs.getBoolean("manual", false) && manualPoint != null
    val manualPoint: Coordinates? get() = point("manual")
    /**
     * Uncertainty is hidden while a manual point is active, and saveManual also resets it to
     * false.
     */
    val uncertain: Boolean get() = !manualEnabled && prefs.getBoolean("uncertain", false)
    val comparisonReference: Coordinates? get() = point("comparison")
    val openingId: String? get() = prefs.getString("opening_id", null)
    val openingEpoch: Long get() = prefs.getLong("opening_epoch", 0)
    /** Capture time of the current opening. */
    val openingTime: RecordedTime? get() = prefs.getString("opening_timestamp", null)
        ?.let { runCatching { AndroidTime.read(JSONObject(it)) }.getOrNull() }
    val openingGeneration: Long get() = prefs.getLong("opening_generation", 0)
    /** Recorded fix of the current opening, if any. */
    val recordedOpeningFix: GeoFix? get() =
        prefs.getString("opening_fix", null)?.let {
            runCatching {
                LocationJournal.parseLocation(JSONObject(it))
            }.getOrNull()
        }

    /**
     * Returns null unless both keys exist. Values were written with toBits, so fromBits restores
     * the exact doubles.
     */
    private fun point(prefix: String): Coordinates? {
        if (!prefs.contains("${prefix}_lat") || !prefs.contains("${prefix}_lon")) return null
        return runCatching {
            Coordinates(
                Double.fromBits(prefs.getLong("${prefix}_lat", 0)),
                Double.fromBits(prefs.getLong("${prefix}_lon", 0)),
            )
        }.getOrNull()
    }

    private fun point(editor: SharedPreferences.Editor, prefix: String, value: Coordinates?):
        SharedPreferences.Editor =
        if (value == null) {
            editor.remove("${prefix}_lat").remove("${prefix}_lon")
        } else {
            editor
                .putLong("${prefix}_lat", value.latitude.toBits())
                .putLong("${prefix}_lon", value.longitude.toBits())
        }

    /** Starts a new opening; the last opening point becomes the comparison reference. */
    fun beginOpening(): String {
        val id = UUID.randomUUID().toString()
        val opened = AndroidTime.capture(context)
        // Within one editor, comparison is copied from last_open before last_open is removed. If
        // the previous opening recorded no point, the comparison reference is cleared rather than
        // kept.
        prefs.edit()
            .let { point(it, "comparison", point("last_open")) }
            .let { point(it, "last_open", null) }
            .remove("opening_fix")
            .putString("opening_id", id)
            .putLong("opening_epoch", opened.epochMs)
            .putString("opening_timestamp", AndroidTime.json(opened).toString())
            .putLong("opening_generation", LocationJournal(context).generation)
            .apply()
        return id
    }

    /** Records the opening fix, or clears it when null. */
    fun rememberOpening(fix: GeoFix?) {
        prefs.edit()
            .let { point(it, "last_open", fix?.let { d -> Coordinates(d.latitude, d.longitude) }) }
            .putString("opening_fix", fix?.let { LocationJournal.locationJson(it).toString() })
            .apply()
    }

    /** Flags uncertainty when the policy judges the device fix uncertain against the comparison reference. */
    fun assessDeviceFix(fix: GeoFix) {
        // This only ever sets the flag to true. In this class, only saveManual clears it.
        if (!manualEnabled && LocationPolicy.isUncertain(
                Coordinates(fix.latitude, fix.longitude),
                comparisonReference,
            )
        ) {
            prefs.edit().putBoolean("uncertain", true).apply()
        }
    }

    fun saveManual(point: Coordinates) {
        val selected = AndroidTime.capture(context)
        point(prefs.edit(), "manual", point)
            .putLong("selected_at", selected.epochMs)
            .putString("selected_timestamp", AndroidTime.json(selected).toString())
            .putBoolean("manual", true)
            .putBoolean("uncertain", false)
            .apply()
    }

    fun disableManual() {
        prefs.edit().putBoolean("manual", false).apply()
    }

    /** Clears the manual selection. */
    fun resetSelection() {
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException. The uncertain flag is left as it was.
        check(
            prefs.edit()
                .remove("manual").remove("manual_lat").remove("manual_lon")
                .remove("selected_at")
                .remove("selected_timestamp")
                .commit(),
        )
    }

    /**
     * Returns null unless manual mode is enabled. A missing selected_at becomes 0, and an
     * unreadable timestamp gives a null selectedTime.
     */
    fun manualFix(): GeoFix? = manualPoint?.takeIf { manualEnabled }?.let {
        LocationPolicy.manualFix(it, prefs.getLong("selected_at", 0)).copy(
            selectedTime = prefs.getString("selected_timestamp", null)
                ?.let { value -> runCatching { AndroidTime.read(JSONObject(value)) }.getOrNull() },
        )
    }
}

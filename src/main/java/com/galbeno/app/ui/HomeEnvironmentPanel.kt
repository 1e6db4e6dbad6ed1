/*
 * Shows barometric pressure, a pressure-based altitude estimate and GPS altitude as localized text
 * lines, with a fixed hint below them. setActive and close start and stop the phone sensor source.
 * Each refresh call takes one snapshot at the current elapsed-realtime instant and rebuilds the
 * whole readings text from that snapshot and the optional fix.
 */
package com.galbeno.app.ui

import android.content.Context
import android.hardware.SensorManager
import android.os.SystemClock
import android.widget.LinearLayout
import android.widget.TextView
import com.galbeno.app.core.GeoFix
import com.galbeno.app.core.LocationPolicy
import com.galbeno.app.environment.PhoneEnvironment
import java.util.Locale

class HomeEnvironmentPanel(context: Context) : LinearLayout(context), AutoCloseable {
    /**
     * Sensor source used by setActive, refresh and close; refresh only reads snapshots and never
     * starts it.
     */
    private val environment = PhoneEnvironment(context)
    private val readings = TextView(context).apply {
        tag = "home_environment_readings"
        textSize = 14f
        setTextColor(NightUi.ink)
    }

    init {
        tag = "home_environment"
        orientation = VERTICAL
        addView(readings)
        addView(TextView(context).apply {
            text = t("environment_phone_hint")
            textSize = 12f
            setTextColor(NightUi.muted)
        })
    }

    private fun t(key: String, vararg args: Any) = AppLanguage.text(context, key, *args)

    /**
     * Uses two decimals with the selected app language as locale, so 1013.256 becomes 1013.26, or
     * 1013,26 under a German tag.
     */
    private fun number(value: Double) =
        String.format(Locale.forLanguageTag(AppLanguage.selected(context)), "%.2f", value)

    fun setActive(active: Boolean) {
        if (active) environment.start() else environment.close()
    }

    fun refresh(fix: GeoFix?) {
        // The same nanosecond instant is used for the snapshot and, divided by 1_000_000, as
        // milliseconds for the freshness check: 5_000_000_000 ns becomes 5000 ms.
        val now = SystemClock.elapsedRealtimeNanos()
        val reading = environment.snapshotAt(now)
        // Only a fresh, non-manual fix contributes GPS altitude.
        val freshFix = fix?.takeIf {
            // A fix without an elapsed timestamp counts as stale.
            it.source != "manual" && LocationPolicy.isFresh(it.fixElapsedMs ?: return@takeIf false, now / 1_000_000)
        }
        val lines = mutableListOf<String>()
        // Without a pressure reading a single unavailable line is added instead, naming a missing
        // sensor only when the status is no_sensor.
        reading.pressure?.also { pressure ->
            lines += t("environment_pressure", number(pressure.hPa))
            // A pressure reading is expected to come with a barometric altitude; requireNotNull
            // throws otherwise.
            lines += t("environment_altitude", number(requireNotNull(reading.barometricAltitudeMeters)))
            lines += t("environment_estimate_hint")
            if (pressure.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE)
                lines += t("environment_unreliable")
        } ?: lines.add(
            t(
                "home_pressure_unavailable",
                t(if (reading.status == "no_sensor") "environment_no_sensor" else "environment_no_reading"),
            ),
        )
        // Non-finite altitudes such as NaN are treated as absent.
        val gpsAltitude = freshFix?.altitudeMeters?.takeIf(Double::isFinite)
        if (freshFix != null && gpsAltitude != null) {
            lines += t("environment_gps_altitude", number(gpsAltitude))
            freshFix.verticalAccuracyMeters?.takeIf { it.isFinite() && it >= 0 }?.also {
                lines += t("environment_vertical_accuracy", number(it.toDouble()))
            }
        } else if (reading.pressure == null) {
            lines += t("home_altitude_unavailable")
        }
        readings.text = lines.joinToString("\n")
    }

    override fun close() = environment.close()
}

/*
 * Collects device location fixes from the GPS and network providers and finds the one nearest in
 * time to a given event. start() registers the listener. Its callbacks feed remember(), which
 * filters each fix, keeps a bounded history and passes it through mirror() to the settings and the
 * optional onFix callback. snapshotAt() later searches that history, and state holds the reason to
 * report when the history is empty. When manual use is enabled, a saved manual fix bypasses device
 * tracking on both paths.
 */
package com.galbeno.app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import com.galbeno.app.core.Coordinates
import com.galbeno.app.core.GeoFix
import com.galbeno.app.core.LocationPolicy

/**
 * useSavedManual lets a saved manual fix take over from device tracking; onFix receives every
 * device fix that passes the filters in remember().
 */
class LocationTracker(
    private val context: Context,
    private val useSavedManual: Boolean = true,
    private val onFix: ((GeoFix) -> Unit)? = null
) {
    companion object {
        /**
         * True when either coarse or fine permission is granted; start() checks fine permission
         * separately to decide whether GPS is used.
         */
        fun hasPermission(context: Context) =
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        fun deviceEnabled(context: Context): Boolean {
            val manager = context.getSystemService(LocationManager::class.java)
            // API 28 and later report the system-wide location switch; older versions treat
            // location as on if either the GPS or the network provider is enabled.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled
            else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    private val manager = context.getSystemService(LocationManager::class.java)
    private val settings = LocationSettings(context)
    /**
     * Copies of accepted fixes, oldest first, capped at 40 entries and only touched under the
     * object's lock.
     */
    private val history = ArrayDeque<Location>()
    /**
     * Reason code returned by snapshotAt() when the history is empty; volatile because listener
     * callbacks and start() write it outside the lock.
     */
    @Volatile private var state = "no_fix_yet"

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = remember(location)
        override fun onProviderEnabled(provider: String) { state = "waiting_for_fix" }
        override fun onProviderDisabled(provider: String) { state = "provider_disabled" }
        @Deprecated("Legacy callback") override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    @Synchronized
    private fun remember(location: Location) {
        // While a manual fix is enabled, device fixes are ignored and leave both history and state
        // untouched.
        if (!(useSavedManual && settings.manualEnabled)) {
            // Drops fixes with missing, non-finite or negative accuracy, coordinates that
            // Coordinates rejects, or timestamps that LocationPolicy does not count as fresh
            // against the current elapsed-realtime clock.
            if (!location.hasAccuracy() || !location.accuracy.isFinite() || location.accuracy < 0)
                return
            if (runCatching { Coordinates(location.latitude, location.longitude) }.isFailure)
                return
            if (!LocationPolicy.isFresh(location.elapsedRealtimeNanos / 1_000_000, SystemClock.elapsedRealtime()))
                return
            // Stores a copy so the history does not depend on the caller's Location object; when a
            // 41st fix arrives, the oldest one is removed.
            history.add(Location(location))
            while (history.size > 40) history.removeFirst()
            state = "available"
            // Offset 0 because a live fix is reported as current rather than matched to an event.
            return mirror(geoFix(location, 0))
        }
    }

    fun start() {
        // Stopping first keeps repeated start() calls from registering the listener twice, and
        // clearing the history discards fixes from an earlier session.
        stop()
        synchronized(this) { history.clear() }
        if (useSavedManual && settings.manualEnabled) {
            state = "manual"
            return
        }
        if (!hasPermission(context)) { state = "permission_denied"; return }
        if (!deviceEnabled(context)) { state = "location_disabled"; return }
        state = "waiting_for_fix"
        // GPS is requested only with fine permission; the network provider is tried in every case.
        val fine = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        var anyProvider = false
        listOf(if (fine) LocationManager.GPS_PROVIDER else null, LocationManager.NETWORK_PROVIDER)
            .filterNotNull()
            .forEach { provider ->
                try {
                    if (!manager.isProviderEnabled(provider)) return@forEach
                    // The last known fix seeds the history through the same filters, so a snapshot
                    // can succeed before the first update arrives.
                    manager.getLastKnownLocation(provider)?.let(::remember)
                    // Requests updates every 5 seconds with no minimum distance, delivered on the
                    // main thread.
                    manager.requestLocationUpdates(provider, 5_000L, 0f, listener, Looper.getMainLooper())
                    anyProvider = true
                } catch (_: SecurityException) {
                    state = "permission_denied"
                } catch (_: IllegalArgumentException) {
                    // Provider unavailable; state stays unchanged.
                }
            }
        // Replaces any reason set inside the loop when no provider could be registered.
        if (!anyProvider) state = "location_disabled_or_no_provider"
    }

    /**
     * Converts a platform Location to a GeoFix: altitude and vertical accuracy are dropped when
     * missing or not finite, and mock status and timestamp uncertainty are read only on API levels
     * that provide them.
     */
    private fun geoFix(fix: Location, offset: Long) = GeoFix(
        fix.latitude, fix.longitude, fix.accuracy, fix.time,
        fix.elapsedRealtimeNanos / 1_000_000, fix.provider ?: "unknown",
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) fix.isMock else @Suppress("DEPRECATION") fix.isFromMockProvider,
        offset,
        fixElapsedRealtimeNanos = fix.elapsedRealtimeNanos,
        altitudeMeters = fix.takeIf { it.hasAltitude() }?.altitude?.takeIf { it.isFinite() },
        verticalAccuracyMeters = fix.takeIf { it.hasVerticalAccuracy() }
            ?.verticalAccuracyMeters?.takeIf { it.isFinite() && it >= 0 },
        fixElapsedUncertaintyNanos =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fix.hasElapsedRealtimeUncertaintyNanos())
                fix.elapsedRealtimeUncertaintyNanos else null
    )

    @Synchronized
    fun snapshotAt(eventElapsedMs: Long): Pair<GeoFix?, String> {
        // A saved manual fix takes precedence over device history and is returned with the status
        // manual.
        if (useSavedManual) settings.manualFix()?.let { return it to "manual" }
        if (!hasPermission(context)) return null to statusOf("permission_denied")
        if (!deviceEnabled(context)) return null to statusOf("location_disabled")
        // Picks the stored fix whose elapsed-realtime timestamp is nearest the event; an empty
        // history returns the last recorded reason instead.
        val closest = history.minByOrNull { location ->
            val fixMs = location.elapsedRealtimeNanos / 1_000_000L
            kotlin.math.abs(fixMs - eventElapsedMs)
        } ?: return null to statusOf(state)
        // Positive when the fix came after the event. For example, a fix at 100_000 ms and an
        // event at 120_000 ms give -20_000, which is accepted, while an event at 135_000 ms gives
        // -35_000, which is rejected.
        val offset = closest.elapsedRealtimeNanos / 1_000_000L - eventElapsedMs
        if (kotlin.math.abs(offset) > 30_000L) return null to statusOf("no_fix_within_30_seconds")
        return geoFix(closest, offset) to statusOf("available")
    }

    private fun mirror(fix: GeoFix) { settings.assessDeviceFix(fix); onFix?.invoke(fix) }

    /**
     * Every reason is replaced by the uncertain label while the settings flag the location as
     * uncertain.
     */
    private fun statusOf(reason: String): String =
        if (settings.uncertain) "Uncertain Location" else reason

    /**
     * Unregisters the listener; the history is kept until the next start().
     */
    fun stop() = manager.removeUpdates(listener)
}

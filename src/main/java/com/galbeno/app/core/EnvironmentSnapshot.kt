package com.galbeno.app.core

import kotlin.math.pow

/**
 * Snapshot of device environmental sensors for an event.
 */
data class EnvironmentSnapshot(
    val status: String,
    val pressure: PressureReading? = null,
    /**
     * Offset of the pressure sample relative to the event, in nanoseconds.
     */
    val eventOffsetNanos: Long? = null,
) {
    /** Altitude from the standard barometric formula against 1013.25 hPa sea-level pressure. */
    val barometricAltitudeMeters: Double?
        get() = pressure?.let { p ->
            44330.0 * (1.0 - (p.hPa / 1013.25).pow(0.19029495718363465))
        }
}

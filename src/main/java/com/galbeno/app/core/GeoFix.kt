package com.galbeno.app.core

/**
 * Manual fixes leave accuracy, elapsed time and offset null, so readers must handle each being
 * absent.
 */
data class GeoFix(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val fixEpochMs: Long,
    val fixElapsedMs: Long?,
    val provider: String,
    val mock: Boolean,
    val offsetFromEventMs: Long?,
    // "device" by default, "manual" for a fix built from a chosen point.
    val source: String = "device",
    val fixElapsedRealtimeNanos: Long? = null,
    val fixElapsedUncertaintyNanos: Double? = null,
    val selectedTime: RecordedTime? = null,
    val altitudeMeters: Double? = null,
    val verticalAccuracyMeters: Float? = null,
)

/*
 * Bundles one detection with its event id, wall-clock and elapsed-time timestamps, an optional
 * location fix with its status string, and optional audio and environment readings.
 */
package com.galbeno.app.core

data class EventContext(
    val id: String,
    val detection: Detection,
    val eventEpochMs: Long,
    val eventElapsedMs: Long,
    val location: GeoFix?,
    val locationStatus: String,
    val sensitivity: Double = 100.0,
    val inputRmsDb: Double? = null,
    val microphoneDevice: String? = null,
    val recordedTime: RecordedTime? = null,
    val environment: EnvironmentSnapshot? = null,
)

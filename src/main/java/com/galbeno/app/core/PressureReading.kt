/*
 * Holds one pressure sample with its sensor details; PressureHistory orders readings by
 * elapsedNanos.
 */
package com.galbeno.app.core

data class PressureReading(
    val hPa: Double,
    val elapsedNanos: Long,
    val epochMs: Long,
    val accuracy: Int,
    val sensorName: String,
    val vendor: String,
    val resolutionHPa: Float,
    val recordedTime: RecordedTime? = null
)

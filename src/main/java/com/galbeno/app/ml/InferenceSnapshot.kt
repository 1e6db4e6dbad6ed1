/*
 * Immutable value holding every counter InferenceMetrics publishes; the defaults describe an empty
 * pipeline at a 1000 ms cadence.
 */
package com.galbeno.app.ml

data class InferenceSnapshot(
    val cycles: Long = 0,
    val skippedWindows: Long = 0,
    val queueFrames: Int = 0,
    val cycleMs: Double = 0.0,
    val cadenceMs: Double = 1000.0,
    val activeModels: List<String> = emptyList(),
    val paths: Map<String, PathSnapshot> = emptyMap(),
    val analysisBacklog: Int = 0,
    val sensitivePending: Int = 0,
    val sensitiveRuns: Long = 0,
    val sensitiveOverflows: Long = 0,
    val sensitiveIgnored: Long = 0,
)

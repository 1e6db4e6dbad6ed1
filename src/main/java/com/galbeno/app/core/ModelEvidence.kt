/*
 * Records one model's scored classification of a sample window, together with the model's
 * identity, its inference time and the analysis settings that applied.
 */
package com.galbeno.app.core

/**
 * Callers may omit the defaulted fields, and hopSamples and acceptanceThreshold then stay null
 * rather than zero.
 */
data class ModelEvidence(
    val modelId: String,
    val modelName: String,
    val modelSha256: String,
    val rawClass: AudioClass,
    val score: Float,
    val mappedLabel: EventLabel,
    val windowStartSample: Long,
    val windowEndSample: Long,
    val inferenceMs: Double,
    val inputGain: Double = 1.0,
    val preprocessing: String = "raw_pcm_v1",
    val analysisPath: String = "legacy",
    val hopSamples: Int? = null,
    val detectionSensitivity: Double = 100.0,
    val requestedBoost: Double = 1.0,
    val controlsSource: String = "legacy",
    val acceptanceThreshold: Double? = null,
)

/*
 * Holds one model's scores for the sample span from start to end, together with latency, signal
 * eligibility, and the gain, sensitivity and control settings used.
 */
package com.galbeno.app.core

data class ModelPrediction(
    val modelId: String,
    val modelName: String,
    val modelSha256: String,
    val classes: List<AudioClass>,
    val scores: FloatArray,
    val start: Long,
    val end: Long,
    val latencyMs: Double,
    val signalEligible: Boolean,
    val inputGain: Double = 1.0,
    val preprocessing: String = "raw_pcm_v1",
    val analysisPath: String = "legacy",
    val hopSamples: Int? = null,
    val detectionSensitivity: Double = 100.0,
    val requestedBoost: Double = 1.0,
    val controlsSource: String = "legacy"
)

/*
 * Holds one model's analysis of an audio span: its identity, timing, gain, preprocessing and class
 * scores.
 */
package com.galbeno.app.core

data class SoundEvidence(
    val modelId: String,
    val modelName: String,
    val modelSha256: String,
    val analysisPath: String,
    val start: Long,
    val end: Long,
    val inferenceMs: Double,
    val inputGain: Double,
    val preprocessing: String,
    val classes: List<SoundScore>,
)

package com.galbeno.app.ml

/**
 * Self-describing metadata for one bundled classifier.
 */
data class ModelSpec(
    val id: String,
    val name: String,
    val parametersMillions: Double,
    val meanAveragePrecision: Double,
    val asset: String,
    val classMap: String,
    val window: Int,
    val classCount: Int,
    val source: String
)

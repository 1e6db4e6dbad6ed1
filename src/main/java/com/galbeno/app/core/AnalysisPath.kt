/*
 * Describes one analysis window of a model, checking its kind and sizes, and derives its id,
 * length in seconds and hop in milliseconds.
 */
package com.galbeno.app.core

data class AnalysisPath(val modelId: String, val kind: String, val window: Int, val hop: Int) {
    init { require(kind in setOf("short", "long") && window > 0 && hop in 1..window) }
    val id get() = "$modelId:$kind"
    val windowSeconds get() = window.toDouble() / SAMPLE_RATE
    val hopMs get() = hop * 1000.0 / SAMPLE_RATE
}

package com.galbeno.app.ml

import com.galbeno.app.core.AnalysisPath

/**
 * Cumulative and current counters for one analysis path.
 */
data class PathSnapshot(
    val path: AnalysisPath,
    val runs: Long = 0L,
    val skipped: Long = 0L,
    val latestMs: Double? = null,
    val p95Ms: Double? = null,
    val inputGain: Double? = null,
    val lagMs: Double? = null
)

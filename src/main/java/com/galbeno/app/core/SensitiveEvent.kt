/*
 * Bundles a cue with its analysis state, sound evidence, skipped paths and planned window count.
 */
package com.galbeno.app.core

data class SensitiveEvent(
    val cue: SensitiveCue,
    val analysisState: String = "pending",
    val sounds: List<SoundEvidence> = emptyList(),
    val skippedPaths: List<String> = emptyList(),
    val plannedWindows: Int = 0,
    val analysisScope: String = "onset_only_v1",
)

/*
 * Derives meter display state from one reading: whether it is recent, how visible the peak marker
 * is, and a loudness band key.
 */
package com.galbeno.app.core

/** Snapshot of the measured audio level and its most recent peak. */
data class AudioLevelSnapshot(
    val rmsDb: Double? = null,
    val meanFiveSecondsDb: Double? = null,
    val collectedSamples: Int = 0,
    val peakDb: Double? = null,
    val peakAtMs: Long = 0L,
    val updatedAtMs: Long = 0L,
) {
    /**
     * Fresh only if updated 0 to 1000 ms ago; an updatedAtMs later than nowMs also fails.
     */
    fun fresh(nowMs: Long): Boolean = rmsDb != null && nowMs - updatedAtMs in 0..1000
    /**
     * The peak stays fully opaque for 1000 ms, then fades linearly: 1750 ms after the peak gives
     * 0.5, and 2500 ms gives 0.
     */
    fun peakAlpha(nowMs: Long): Float = if (fresh(nowMs) && peakDb != null) ((2500L - (nowMs - peakAtMs)) / 1500f).coerceIn(0f, 1f) else 0f
    /**
     * Bands are tested loudest first, so -10 dB lands in strong.
     */
    val qualityKey: String get() = when {
        rmsDb == null -> "audio_meter_waiting"
        rmsDb >= -6.0 -> "audio_meter_near_clip"
        rmsDb >= -18.0 -> "audio_meter_strong"
        rmsDb >= -36.0 -> "audio_meter_medium"
        rmsDb >= -54.0 -> "audio_meter_quiet"
        else -> "audio_meter_very_quiet"
    }
}

/*
 * Boosts quiet 16-bit PCM toward a fixed RMS loudness target using one gain capped by the caller's
 * maximum and by the peak ceiling; a gain of 1.0 means the samples come back unscaled.
 */
package com.galbeno.app.core

import kotlin.math.pow
import kotlin.math.roundToInt

object QuietSignalBoost {
    const val DEFAULT_GAIN: Double = 8.0
    const val VERSION: String = "quiet_boost_v3"

    private const val TARGET_RMS_DB = -24.0
    private const val PEAK_CEILING = 29491.2

    fun parseMultiplier(text: String): Double? = AudioNumbers.parse(text, 1.0)

    data class Input(val pcm: ShortArray, val rawRmsDb: Double, val gain: Double)

    fun prepare(pcm: ShortArray, maximumGain: Double): Input {
        // A non-finite maximum, or one of 1.0 or below, becomes 1.0, which disables boosting.
        val finiteMaximum = if (maximumGain.isFinite()) maximumGain.coerceAtLeast(1.0) else 1.0
        val rawRmsDb = AudioSensitivity.rmsDb(pcm)
        if (pcm.isEmpty() || finiteMaximum <= 1.0 || !rawRmsDb.isFinite()) {
            return Input(pcm, rawRmsDb, 1.0)
        }

        val peak = pcm.maxOf { kotlin.math.abs(it.toInt()) }
        val targetMultiplier = 10.0.pow((TARGET_RMS_DB - rawRmsDb) / 20.0)
        val peakLimitedMultiplier = PEAK_CEILING / peak
        // Example: -44 dB RMS wants 10x; maximum 8 caps that to 8; peak 4000 lowers it to about
        // 7.37.
        val gain = minOf(finiteMaximum, targetMultiplier, peakLimitedMultiplier).coerceAtLeast(1.0)
        if (gain <= 1.0) return Input(pcm, rawRmsDb, 1.0)

        val boosted = ShortArray(pcm.size) { index ->
            (pcm[index] * gain).roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return Input(boosted, rawRmsDb, gain)
    }
}

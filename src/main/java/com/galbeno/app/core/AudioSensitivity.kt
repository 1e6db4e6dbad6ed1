/*
 * Turns 16-bit PCM into dBFS levels and bar heights, and gates a level against a floor that
 * depends on sensitivity.
 */
package com.galbeno.app.core

import kotlin.math.log10
import kotlin.math.sqrt

object AudioSensitivity {
    // Higher values lower the gate: 0 → −18 dBFS, 100 → −90 dBFS (0.72 dB per point);
    // past 100 it keeps falling by 20 dB per decade. Non-negative finite inputs only.
    fun minimumDb(value: Number): Double {
        val sensitivity = value.toDouble(); require(sensitivity.isFinite() && sensitivity >= 0.0)
        // For example, a sensitivity of 50 gives -54 dBFS and 1000 gives -110 dBFS.
        return if (sensitivity <= 100.0) -18.0 - 0.72 * sensitivity
        else -90.0 - 20.0 * (log10(sensitivity) - 2.0)
    }

    /**
     * Silent input yields negative infinity, which the isFinite check rejects at any sensitivity.
     */
    fun accepts(rmsDb: Double, value: Number): Boolean = rmsDb.isFinite() && rmsDb >= minimumDb(value)

    fun rmsDb(pcm: ShortArray): Double {
        if (pcm.isEmpty()) return Double.NEGATIVE_INFINITY
        var power = 0.0
        for (sample in pcm) { val value = sample / 32768.0; power += value * value }
        val rms = sqrt(power / pcm.size)
        return if (rms <= 0.0) Double.NEGATIVE_INFINITY else 20 * log10(rms)
    }

    fun bars(pcm: ShortArray, count: Int = 24): FloatArray {
        require(count > 0)
        return FloatArray(count) { index ->
            val start = pcm.size * index / count
            val end = pcm.size * (index + 1) / count
            if (start == end) 0f else
                ((rmsDb(pcm.copyOfRange(start, end)) + 72.0) / 72.0).coerceIn(0.0, 1.0).toFloat()
        }
    }
}

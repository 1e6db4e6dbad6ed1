/*
 * Measures audio levels for each appended chunk while keeping a ring of the most recent 80,000
 * samples and a running sum of their squares, so the long-window level never needs a rescan. Each
 * append returns a snapshot holding the chunk level, the window level once the ring is full, and a
 * held peak. clear resets every part of this state.
 */
package com.galbeno.app.core

import kotlin.math.abs
import kotlin.math.log10

class AudioLevelWindow {
    private val samples = ShortArray(80_000)
    private var next = 0
    private var count = 0
    private var power = 0L
    private var lastMs: Long? = null
    private var heldPeak: Double? = null
    private var peakAt = 0L
    private var previousPeak = -90.0

    fun clear() {
        next = 0
        count = 0
        power = 0
        lastMs = null
        heldPeak = null
        peakAt = 0
        previousPeak = -90.0
    }

    private fun db(sum: Long, n: Int): Double =
        if (sum == 0L) -90.0 else (10 * log10(sum.toDouble() / n / 1073741824.0)).coerceIn(-90.0, 0.0)

    fun append(pcm: ShortArray, nowMs: Long, silenced: Boolean = false): AudioLevelSnapshot {
        if (silenced) { clear(); return AudioLevelSnapshot() }
        if (pcm.isEmpty()) return AudioLevelSnapshot()
        val last = lastMs
        // If time runs backwards or more than 1000 ms passes between calls, the window is dropped
        // and starts over; for example, calls at 5000 ms and then 6200 ms.
        if (last != null && (nowMs < last || nowMs - last > 1000L)) clear()

        var framePower = 0L
        var peak = 0
        for (sample in pcm) {
            val value = sample.toLong()
            framePower += value * value
            peak = maxOf(peak, abs(sample.toInt()))
            // Once the ring is full, the square of the sample being overwritten is subtracted, so
            // power always matches what the ring holds.
            if (count == samples.size) {
                val old = samples[next].toLong(); power -= old * old
            } else count++
            samples[next] = sample
            next = (next + 1) % samples.size
            power += value * value
        }
        // abs of -32768 gives 32768, which is 0 dB; a peak of 16384 gives about -6.02 dB.
        val framePeak = if (peak == 0) -90.0 else (20 * log10(peak / 32768.0)).coerceIn(-90.0, 0.0)
        val held = heldPeak
        if (held == null) {
            heldPeak = framePeak; peakAt = nowMs
        } else if (framePeak > held + 0.1 || nowMs - peakAt >= 2_500L && framePeak > previousPeak + 1.0) {
            heldPeak = framePeak; peakAt = nowMs
        }
        previousPeak = framePeak
        lastMs = nowMs
        return AudioLevelSnapshot(db(framePower, pcm.size), if (count == samples.size) db(power, count) else null, count, heldPeak, peakAt, nowMs)
    }
}

/*
 * Turns a contiguous stream of 16-bit PCM chunks into onset cues. Samples are buffered into fixed
 * frames, and each full frame's mean power and band spectrum are compared with a running baseline,
 * using thresholds scaled by sensitivity. The first WARMUP_FRAMES frames only seed that baseline.
 * After a cue the detector disarms, and it re-arms after quiet frames or a rejected() call for
 * that cue's sample.
 */
package com.galbeno.app.core

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.max

class SensitiveDetector {
    private var fill = 0; private var end = 0L
    private val frame = ShortArray(FRAME)
    private var baselineBands = DoubleArray(6)
    private var baselinePower = 0.0; private var warmup = 0; private var armed = true
    private var changedFrames = 0
    private var onsetPower = 0.0; private var onsetBands = DoubleArray(6)
    private var consecutive = 0; private var quietFrames = 0
    private var lastTrigger: Long? = null; private var holdUntil = 0L
    private var previousSensitivity: Double? = null
    private var enabledBefore = false

    fun accept(
        pcm: ShortArray,
        endSample: Long,
        enabled: Boolean,
        sensitivity: Double,
        gain: Double,
    ): List<SensitiveCue> {
        // end advances on every call, including inactive ones, so the sample index stays
        // continuous while detection is toggled off and on.
        require(endSample == end + pcm.size)
        require(sensitivity.isFinite() && sensitivity >= 0.0 && gain.isFinite() && gain >= 1.0)
        val active = enabled && sensitivity > 0.0
        // Turning detection on resets the baseline and the warm-up; onsetPower and onsetBands keep
        // their earlier values.
        if (active && !enabledBefore) {
            fill = 0; warmup = 0; consecutive = 0; baselinePower = 0.0
            baselineBands.fill(0.0); armed = true; quietFrames = 0; changedFrames = 0
            lastTrigger = null; holdUntil = 0
        }
        // A new sensitivity changes both thresholds, so streaks counted under the old thresholds
        // are dropped.
        if (previousSensitivity != sensitivity) {
            consecutive = 0; changedFrames = 0; previousSensitivity = sensitivity
        }
        enabledBefore = active
        if (!active) {
            end = endSample
            return emptyList()
        }
        val out = arrayListOf<SensitiveCue>()
        var offset = 0
        while (offset < pcm.size) {
            // Example: with fill 3000 and a 2500-sample chunk, 1000 samples complete the frame,
            // and the other 1500 start the next one.
            val n = minOf(frame.size - fill, pcm.size - offset)
            pcm.copyInto(frame, fill, offset, offset + n)
            fill += n; offset += n; end += n
            if (fill == frame.size) {
                evaluate(sensitivity, gain)?.let(out::add)
                fill = 0
            }
        }
        return out
    }

    private fun evaluate(sensitivity: Double, gain: Double): SensitiveCue? {
        var power = 0.0
        for (sample in frame) {
            val v = sample / 32768.0; power += v * v
        }
        power /= frame.size
        val bands = SpectrumBands.measure(frame)
        // Mean power of a frame holding a single least-significant-bit sample level.
        val floor = 2.3283064365386963e-13
        if (warmup < WARMUP_FRAMES) {
            warmup++
            val alpha = 1.0 / warmup
            baselinePower += alpha * (power - baselinePower)
            for (i in bands.indices) baselineBands[i] += alpha * (bands[i] - baselineBands[i])
            return null
        }
        val dbfs = if (power > 0.0) 10.0 * log10(power) else Double.NEGATIVE_INFINITY
        val baselineDbfs = 10.0 * log10(max(floor, baselinePower))
        // Example: a baseline power of 1e-4 is -40 dBFS, and a frame power of 1e-3 is -30 dBFS,
        // which is a 10 dB rise.
        val rise = dbfs - baselineDbfs
        var distance = 0.0
        for (i in bands.indices) distance += abs(bands[i] - baselineBands[i])
        val spectralChange = distance / 2.0
        // Thresholds shrink as sensitivity grows: at 50 they are 12 dB and 0.5, and at 100 they
        // are 6 dB and 0.25.
        val riseThreshold = 100.0 / sensitivity * 6.0
        val spectralThreshold = 100.0 / sensitivity * 0.25
        val absoluteRise = rise >= riseThreshold
        // Spectral change only counts while the level stays within 3 dB below the baseline or higher.
        val absoluteSpectral = spectralChange >= spectralThreshold && dbfs >= baselineDbfs - 3.0
        val eligible = power > 0.0 && AudioSensitivity.accepts(dbfs, sensitivity) && (absoluteRise || absoluteSpectral)
        consecutive = if (eligible) minOf(2, consecutive + 1) else 0
        quietFrames = if (!eligible) minOf(2, quietFrames + 1) else 0
        if (quietFrames >= 2) armed = true
        // The soft measures compare against the frame that produced the last cue, and softRise
        // stays 0 until such a frame exists.
        val softRise = if (onsetPower > 0.0 && power > 0.0) 10.0 * log10(power / onsetPower) else 0.0
        distance = 0.0
        for (i in bands.indices) distance += abs(bands[i] - onsetBands[i])
        val softSpectral = distance / 2.0
        val softChange = eligible && (softRise >= maxOf(6.0, riseThreshold) ||
                softSpectral >= maxOf(0.35, spectralThreshold))
        changedFrames = if (softChange) minOf(2, changedFrames + 1) else 0
        val cooledDown = lastTrigger?.let { end - it >= MIN_ONSET_GAP } ?: true
        // When armed, a cue needs two eligible frames in a row or one frame at twice the rise
        // threshold; when disarmed, it needs two consecutive frames that clearly differ from the
        // onset frame.
        val trigger = eligible && cooledDown &&
                ((armed && (consecutive >= 2 || rise >= 2.0 * riseThreshold)) ||
                        (!armed && changedFrames >= 2))
        var out: SensitiveCue? = null
        if (trigger) {
            // The baseline is frozen for 32,000 samples after a cue so that the event itself does
            // not raise it.
            lastTrigger = end; holdUntil = end + 32_000; consecutive = 0
            armed = false; quietFrames = 0; changedFrames = 0
            onsetPower = power; onsetBands = bands.copyOf()
            out = SensitiveCue(
                end, dbfs, baselineDbfs, rise, spectralChange,
                if (absoluteRise && absoluteSpectral) "level_and_spectrum"
                else if (absoluteRise) "level_rise" else "spectrum_change",
                sensitivity, gain,
            )
        }
        if (end >= holdUntil) {
            // alpha is about 0.0124, so each frame moves the baseline about 1.2% toward the
            // current values.
            val alpha = 1.0 - exp(-0.025 / 2.0)
            baselinePower += alpha * (power - baselinePower)
            for (i in bands.indices) baselineBands[i] += alpha * (bands[i] - baselineBands[i])
        }
        return out
    }

    /**
     * sample must exactly equal the end sample of the latest cue.
     */
    fun rejected(sample: Long) {
        // Only rejecting the most recent trigger re-arms the detector.
        if (lastTrigger == sample) { armed = true; lastTrigger = null }
    }

    val warmingUp get() = warmup < WARMUP_FRAMES

    companion object {
        const val FRAME = 4000
        const val MIN_ONSET_GAP = 8000L
        const val VERSION = "relative_audio_onsets_v2"
        const val WARMUP_FRAMES = 16
    }
}

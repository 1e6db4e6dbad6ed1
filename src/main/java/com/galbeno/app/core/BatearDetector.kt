/*
 * Detects a tonal sound with strong second and third harmonics in 16-bit audio. Input arrives as
 * chunks, each tagged with the sample position just past its end. Chunks are gathered into
 * non-overlapping 1024-sample frames, and each full frame is boosted, Hann-windowed, run through
 * an in-place FFT and scored by analyze. accept smooths the scores with an exponential average and
 * applies hysteresis: the alarm rises after FRAMES_ON qualifying frames if the callback agrees,
 * and falls after CLEAR_SAMPLES of quiet. A gap in positions, disabling, or a change of controls
 * restarts the frame and smoothing state.
 */
package com.galbeno.app.core

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class BatearDetector {
    private val pcm = ShortArray(N)
    private val hann = DoubleArray(N) { 0.5 * (1 - cos(2 * PI * it / (N - 1))) }
    private val re = DoubleArray(N)
    private val im = DoubleArray(N)
    private val psd = DoubleArray(N / 2 + 1)
    private val cosines = DoubleArray(N / 2) { cos(-2 * PI * it / N) }
    private val sines = DoubleArray(N / 2) { sin(-2 * PI * it / N) }
    /**
     * About 0.168, so each frame moves the average roughly 17% of the way toward its new value.
     */
    private val alpha = 1.0 - 0.75.pow(0.64)
    private var filled = 0
    private var previousEnd: Long? = null
    private var ema = 0.0
    private var positives = 0
    private var alarm = false
    private var quietSamples = 0
    private var controls = ModelControls(100.0, 1.0, "batear")
    var lastFrame: BatearFrame? = null
        private set
    var framesProcessed = 0L
        private set

    /**
     * Keeping the alarm lets a control change restart the smoothing without ending an alarm that
     * is already active.
     */
    private fun resetSignal(keepAlarm: Boolean = false) { filled = 0; previousEnd = null; ema = 0.0; positives = 0; quietSamples = 0; if (!keepAlarm) alarm = false; lastFrame = null }

    fun accept(input: ShortArray, end: Long, enabled: Boolean, onDetection: (BatearFrame) -> Boolean) =
        accept(input, end, enabled, 100.0, 1.0, onDetection)

    fun accept(
        input: ShortArray,
        end: Long,
        enabled: Boolean,
        sensitivity: Double,
        boost: Double,
        onDetection: (BatearFrame) -> Boolean,
    ): Int {
        // end is an absolute sample position, so start must not be negative; for example, end 3000
        // with 2000 samples gives start 1000.
        require(end >= input.size)
        val requested = ModelControls(sensitivity, boost, "batear")
        if (requested != controls) { resetSignal(keepAlarm = true); controls = requested }
        if (!enabled) { resetSignal(); return 0 }
        if (input.isEmpty()) return 0
        val start = end - input.size
        // A chunk that does not begin where the previous one ended drops the partial frame instead
        // of joining unrelated audio.
        if (previousEnd != null && previousEnd != start) resetSignal()
        var frames = 0
        for (index in input.indices) {
            pcm[filled++] = input[index]
            if (filled != N) continue
            filled = 0; frames++; framesProcessed++
            val frameEnd = start + index + 1L
            val frame = analyze(frameEnd)
            val strongEnough = frame.windowedRms >= ScoreSensitivity.threshold(RMS_MIN, controls.sensitivity)
            // Weak frames feed 0 into the average and non-harmonic frames feed at most 0.15, so
            // only harmonic frames can push it up to CONF_ON.
            val value = if (!strongEnough) 0.0 else if (frame.harmonicMatch) frame.score else min(frame.score, 0.15)
            ema = alpha * value + (1 - alpha) * ema
            val emaFrame = frame.copy(smoothedScore = ema)
            lastFrame = emaFrame
            if (!alarm) {
                positives = if (strongEnough && emaFrame.harmonicMatch && ema >= ScoreSensitivity.threshold(CONF_ON, controls.sensitivity)) positives + 1 else 0
                // If onDetection returns false, the count is kept, so the next qualifying frame
                // asks again.
                if (positives >= FRAMES_ON && onDetection(emaFrame)) { alarm = true; quietSamples = 0; positives = 0 }
            } else {
                // Each non-qualifying frame adds N samples of quiet. A harmonic frame above the
                // lower CONF_OFF threshold restarts the count.
                quietSamples = if (strongEnough && emaFrame.harmonicMatch && ema >= ScoreSensitivity.threshold(CONF_OFF, controls.sensitivity)) 0 else quietSamples + N
                if (quietSamples >= CLEAR_SAMPLES) { alarm = false; positives = 0; quietSamples = 0 }
            }
        }
        previousEnd = end
        return frames
    }

    private fun analyze(end: Long): BatearFrame {
        var windowPower = 0.0; var rawPower = 0.0
        // The spectrum uses the boosted samples, while the reported level comes from rawPower on
        // the original samples.
        val conditioned = QuietSignalBoost.prepare(pcm, controls.boost)
        for (index in 0 until N) {
            val sample = conditioned.pcm[index] / 32768.0
            val raw = pcm[index] / 32768.0
            re[index] = sample * hann[index]
            im[index] = 0.0
            rawPower += raw * raw
            windowPower += re[index] * re[index]
        }
        var j = 0
        // Bit-reversal permutation, which lets the butterflies below work in place.
        for (i in 1 until N) {
            var bit = N shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) { val r = re[i]; re[i] = re[j]; re[j] = r }
        }
        var size = 2
        while (size <= N) {
            val step = N / size
            // Radix-2 butterflies; the twiddle index k*step picks e^(-2πik/size) from the N-point
            // tables.
            for (base in 0 until N step size) for (k in 0 until size / 2) {
                val left = base + k; val right = left + size / 2
                val t = k * step
                val tr = re[right] * cosines[t] - im[right] * sines[t]
                val ti = re[right] * sines[t] + im[right] * cosines[t]
                re[right] = re[left] - tr; im[right] = im[left] - ti
                re[left] += tr; im[left] += ti
            }
            size *= 2
        }
        for (index in psd.indices) psd[index] = re[index] * re[index] + im[index] * im[index]
        // Noise is the mean power of every bin except DC, floored so snr never divides by zero.
        val noise = max(1e-18, psd.drop(1).sum() / (psd.size - 1))
        // 16 kHz / N
        val binHz = 15.625
        // With 15.625 Hz bins, the peak search covers bins 12 through 153.
        val low = ceil(MIN_HZ / binHz).toInt()
        val high = floor(MAX_HZ / binHz).toInt()
        val peak = (low..high).maxBy { psd[it] }
        val power = psd[peak]
        val snr = power / noise
        var h2 = 0.0; var h3 = 0.0; var score = 0.0; var harmonicMatch = false
        if (snr >= MIN_SNR && peak * 3 < psd.size) {
            // Takes the strongest bin within two bins of the expected harmonic, clipped to the
            // spectrum, so a harmonic slightly off the exact multiple still counts.
            fun harmonic(center: Int) = (maxOf(center - 2, 0)..minOf(center + 2, psd.lastIndex)).maxOf(psd::get)
            h2 = harmonic(peak * 2) / (power + 1e-18)
            h3 = harmonic(peak * 3) / (power + 1e-18)
            harmonicMatch = h2 >= MIN_H2 && h3 >= MIN_H3
            // For a match with snr 50, h2 0.1 and h3 0.05, the score is 2 × 0.0707 ≈ 0.14. For a
            // non-match with snr 20, h2 0.05 and h3 0.01, it is 0.5 × 0.714 ≈ 0.36; non-match
            // scores are capped at 0.99.
            score = if (harmonicMatch) min(1.0, snr / 25 * sqrt(h2 * h3))
                else min(0.99, min(1.0, snr / 40) * max(h2 / MIN_H2, h3 / MIN_H3))
        }
        // smoothedScore is left at 0 here and filled in by accept.
        return BatearFrame(end, if (rawPower == 0.0) -90.0 else max(-90.0, 10 * log10(rawPower / N)), sqrt(windowPower / N),
            peak * binHz, noise, snr, h2, h3, score, 0.0, harmonicMatch,
            detectionSensitivity = controls.sensitivity, requestedBoost = controls.boost, inputGain = conditioned.gain)
    }

    companion object {
        const val VERSION = "batear-avaban-v2"
        const val UPSTREAM_COMMIT = "5908f0efdc60018822b98b164edbeb4b1404f0c6"
        const val N = 1024
        const val EMA_ALPHA = 0.25
        const val CLEAR_SAMPLES = SAMPLE_RATE * 8 / 10
        const val CONF_OFF = 0.18
        const val CONF_ON = 0.3
        const val FRAMES_ON = 2
        const val MAX_HZ = 2400.0
        const val MIN_H2 = 0.07
        const val MIN_H3 = 0.035
        const val MIN_HZ = 180.0
        const val MIN_SNR = 4.0
        const val RMS_MIN = 0.0004
    }
}

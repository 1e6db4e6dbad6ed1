/*
 * Measures how a 16-bit PCM buffer's power is spread over six frequency bands. It works in
 * 512-sample blocks, removing each block's mean, applying a Hann window and running an in-place
 * FFT, then sums the power of each bin into a band and finally scales the bands to fractions of
 * the total.
 */
package com.galbeno.app.core

import kotlin.math.cos
import kotlin.math.sin

object SpectrumBands {
    /**
     * A symmetric window, so the first and last samples both get weight zero.
     */
    private val hann = DoubleArray(512) { 0.5 - 0.5 * cos(2.0 * Math.PI * it / 511.0) }

    fun measure(pcm: ShortArray): DoubleArray {
        val out = DoubleArray(6)
        var offset = 0
        while (offset < pcm.size) {
            // The last block may be shorter than 512 samples; the array fill below zero-pads its
            // tail.
            val count = minOf(512, pcm.size - offset)
            val mean = (0 until count).sumOf { pcm[offset + it].toDouble() } / count
            val re = DoubleArray(512) { if (it < count) (pcm[offset + it] - mean) * hann[it] / 32768.0 else 0.0 }
            val im = DoubleArray(512)
            // Bit-reversal permutation
            var j = 0
            for (i in 1 until 512) {
                var bit = 256
                while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) { val v = re[i]; re[i] = re[j]; re[j] = v }
            }
            // Iterative radix-2 FFT
            var len = 2
            while (len <= 512) {
                val ang = -2.0 * Math.PI / len
                val wr = cos(ang); val wi = sin(ang)
                for (i in 0 until 512 step len) {
                    var ur = 1.0; var ui = 0.0
                    for (k in 0 until len / 2) {
                        val a = i + k; val b = a + len / 2
                        val tr = re[b] * ur - im[b] * ui
                        val ti = re[b] * ui + im[b] * ur
                        re[b] = re[a] - tr; im[b] = im[a] - ti
                        re[a] += tr; im[a] += ti
                        // Rotates the twiddle factor by one step instead of calling cos and sin
                        // for every butterfly.
                        val next = ur * wr - ui * wi; ui = ur * wi + ui * wr; ur = next
                    }
                }
                len *= 2
            }
            // Accumulate power into octave bands, assuming 16 kHz audio
            for (k in 3 until 256) {
                val hz = k * 16_000.0 / 512.0
                val band = when { hz < 250 -> 0; hz < 500 -> 1; hz < 1000 -> 2; hz < 2000 -> 3; hz < 4000 -> 4; else -> 5 }
                out[band] += re[k] * re[k] + im[k] * im[k]
            }
            offset += count
        }
        val total = out.sum()
        // Empty or silent input leaves every band at zero, which avoids dividing by zero.
        return if (total > 0.0) DoubleArray(6) { out[it] / total } else out
    }
}

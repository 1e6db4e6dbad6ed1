/*
 * Holds the measurements and scores of one analysis window, and can turn that window into a
 * rotor-pattern Detection that carries the frame itself.
 */
package com.galbeno.app.core

/** One streaming Batear DSP window. */
data class BatearFrame(
    val endSample: Long,
    val rawRmsDb: Double,
    val windowedRms: Double,
    val fundamentalHz: Double,
    val noisePower: Double,
    val snrLinear: Double,
    val h2Ratio: Double,
    val h3Ratio: Double,
    val score: Double,
    val smoothedScore: Double,
    val harmonicMatch: Boolean,
    val detectionSensitivity: Double = 100.0,
    val requestedBoost: Double = 1.0,
    val inputGain: Double = 1.0,
) {
    /**
     * The Detection has no numeric score. Its sample is the window's last sample, and the whole
     * frame travels along as its batear field.
     */
    fun detection(): Detection = Detection(
        label = EventLabel.ROTOR_PATTERN,
        score = null,
        sample = endSample,
        source = "batear_dsp",
        detail = "batear-avaban-v2",
        anchor = "first_confirmed_harmonic_window_end",
        batear = this,
    )
}

/*
 * Checks two equal-length recordings, background and reference, and turns model predictions on
 * them into a sensitivity setting whose trigger threshold is 100 divided by sensitivity. levels
 * measures loudness and clipping; Levels then judges whether the recordings are usable and derives
 * an input sensitivity from them. ends picks the window end positions used to analyse each
 * recording. normalizedThreat and targetStrength express scores as multiples of rule thresholds,
 * and these feed suggestedSensitivity and the two accept checks.
 */
package com.galbeno.app.core

import kotlin.math.absoluteValue
import kotlin.math.pow

object CalibrationPolicy {
    const val MIN_REFERENCE_SCORE = 0.05f
    const val SECONDS = 12
    const val SAMPLES = 192_000

    data class Levels(val backgroundDb: Double, val referenceDb: Double, val clippedFraction: Double) {
        /**
         * Usable only when both levels are finite, the reference is at least 6 dB above the
         * background, and under 1% of reference samples clip.
         */
        val usable: Boolean get() = backgroundDb.isFinite() && referenceDb.isFinite() &&
            referenceDb - backgroundDb >= 6.0 && clippedFraction < 0.01
        val inputSensitivity: Double get() {
            // Floor is the lower of reference minus 3 and background plus 6, capped at -18; e.g.
            // background -50, reference -30 gives -44, so (−18+44)/0.72 ≈ 36.1, and both branches
            // give 100 at -90.
            val floor = minOf(referenceDb - 3.0, backgroundDb + 6.0).coerceAtMost(-18.0)
            return if (floor >= -90.0) ((-18 - floor) / 0.72).coerceAtLeast(0.0)
            else 100 * 10.0.pow((-90 - floor) / 20)
        }
    }

    fun levels(background: ShortArray, reference: ShortArray): Levels {
        require(background.size == SAMPLES && reference.size == SAMPLES)
        return Levels(AudioSensitivity.rmsDb(background), AudioSensitivity.rmsDb(reference),
            reference.count { it.toInt().absoluteValue >= 32_700 }.toDouble() / reference.size)
    }

    fun ends(path: AnalysisPath): List<Int> {
        require(path.window + path.hop <= SAMPLES)
        // Ends step back from the last sample by hop while a full window fits; the first window's
        // end is then added, duplicates dropped, ascending.
        return generateSequence(SAMPLES) { it - path.hop }.takeWhile { it >= path.window }.toList()
            .plus(path.window).distinct().sorted()
    }

    /**
     * Ratio of the best matching class score to the rule threshold, maxed over rules; a rule with
     * no matching class counts 0.
     */
    fun normalizedThreat(p: ModelPrediction): Double = ModelPolicy.rules.maxOf { rule ->
        p.classes.filter { it.mid in rule.names }
            .maxOfOrNull { p.scores[it.index] / rule.threshold.toDouble() } ?: 0.0
    }

    fun targetStrength(predictions: List<ModelPrediction>, target: EventLabel = EventLabel.HELICOPTER): Double {
        val rule = ModelPolicy.rules.single { it.label == target }
        // Each analysis path scores its weakest window, so the target must hold in every window;
        // too few hits, any ineligible window or a minimum under 0.05 gives 0.
        return predictions.groupBy { it.analysisPath }.values.maxOfOrNull { group ->
            if (group.size < rule.hits || group.any { !it.signalEligible }) return@maxOfOrNull 0.0
            val values = group.sortedBy { it.end }.map { p ->
                p.classes.filter { it.mid in rule.names }.maxOfOrNull { p.scores[it.index] } ?: 0f
            }
            val strength = values.minOrNull()!!
            if (strength < MIN_REFERENCE_SCORE) 0.0 else strength.toDouble() / rule.threshold
        } ?: 0.0
    }

    fun suggestedSensitivity(background: List<ModelPrediction>, reference: List<ModelPrediction>,
        target: EventLabel = EventLabel.HELICOPTER): Double? {
        val noise = background.maxOfOrNull(::normalizedThreat) ?: return null
        val signal = targetStrength(reference, target)
        // With noise 0.5 and signal 2.0, 0.6 < 1.6, so the result is 100/1.1 ≈ 90.9, placing the
        // threshold between the margined noise and signal.
        if (signal <= 0.0 || noise * 1.2 >= signal * 0.8) return null
        return 100 / ((1.2 * noise + 0.8 * signal) / 2)
    }

    fun acceptsReference(reference: List<ModelPrediction>, sensitivity: Double,
        target: EventLabel = EventLabel.HELICOPTER): Boolean =
        sensitivity > 0 && targetStrength(reference, target) >= 100 / sensitivity

    fun acceptsBackground(background: List<ModelPrediction>, sensitivity: Double): Boolean {
        // Zero sensitivity makes the threshold infinite, so no prediction can reach it.
        val threshold = if (sensitivity == 0.0) Double.POSITIVE_INFINITY else 100 / sensitivity
        return background.any { it.signalEligible && normalizedThreat(it) >= threshold }
    }
}

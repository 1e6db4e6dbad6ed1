/*
 * Turns batches of model predictions that share one window end into at most one Detection per
 * label. For each lane (model id plus analysis path) and each rule it counts consecutive windows
 * whose best matching class clears a sensitivity-adjusted threshold, and once a streak reaches the
 * rule's hit count it collects evidence. A label is held off for 480,000 samples after it last
 * fired unless a 16,000-sample quiet stretch re-armed it; evidence that is held off but overlaps
 * the earlier sample goes to onConfirmation. State persists across evaluate calls; modelsChanged
 * clears the lane state but keeps the per-label last sample.
 */
package com.galbeno.app.core

class ModelPolicy {
    /**
     * A label matches a window when any class whose mid is in names meets the adjusted threshold,
     * and it is accepted after hits consecutive matching windows in one lane.
     */
    data class Rule(val label: EventLabel, val names: Set<String>, val threshold: Float, val hits: Int)

    /**
     * Consecutive matching-window count per lane and label; a miss stores 0.
     */
    private val hits = mutableMapOf<Triple<String, String, EventLabel>, Int>()
    /**
     * Sample at which each label last fired, which drives the hold-off.
     */
    private val last = mutableMapOf<EventLabel, Long>()
    private val lastControls = mutableMapOf<Pair<String, String>, ModelControls>()
    private val lastWindow = mutableMapOf<Pair<String, String>, Long>()
    /**
     * End sample of the first miss in the current quiet run for a lane and label.
     */
    private val quietSince = mutableMapOf<Triple<String, String, EventLabel>, Long>()
    /**
     * Lanes whose label may fire again before the hold-off expires.
     */
    private val rearmed = mutableSetOf<Triple<String, String, EventLabel>>()

    fun modelsChanged() {
        hits.clear()
        lastWindow.clear()
        lastControls.clear()
        quietSince.clear()
        rearmed.clear()
    }

    fun rejected(d: Detection) {
        // The label's last sample is forgotten only if the rejected detection is the one recorded,
        // so a newer emission stays in force.
        if (last[d.label] != d.sample) return
        last.remove(d.label)
    }

    fun evaluate(
        predictions: List<ModelPrediction>,
        hop: Int,
        onConfirmation: (Long, EventLabel, List<ModelEvidence>) -> Unit = { _, _, _ -> },
    ): List<Detection> {
        if (predictions.isEmpty()) return emptyList()
        val end = predictions.first().end
        // The shared end becomes the Detection sample, so mixed ends throw
        // IllegalArgumentException.
        require(predictions.all { it.end == end })
        val accepted = mutableListOf<ModelEvidence>()
        val newOnsets = mutableSetOf<EventLabel>()
        for (prediction in predictions) {
            require(
                prediction.classes.size == prediction.scores.size &&
                    prediction.scores.all { it.isFinite() && it in 0f..1f },
            )
            val key = prediction.modelId to prediction.analysisPath
            val previous = lastWindow[key]
            // Windows that are not later than the lane's last window are skipped entirely,
            // including their controls.
            if (previous != null && prediction.end <= previous) continue
            val cadence = prediction.hopSamples ?: hop
            val controls = ModelControls(
                prediction.detectionSensitivity,
                prediction.requestedBoost,
                prediction.controlsSource,
            )
            // A lane's first window has no prior controls, so it does not count as a change.
            val sensitivityChanged = lastControls[key]?.let { it != controls } == true
            lastControls[key] = controls
            // Changed controls or a gap in the window stream reset this lane's streaks.
            if (sensitivityChanged || previous != null && prediction.end - previous > cadence + 1_600L) {
                hits.keys.removeAll { it.first == prediction.modelId && it.second == prediction.analysisPath }
                quietSince.keys.removeAll { it.first == prediction.modelId && it.second == prediction.analysisPath }
                rearmed.removeAll { it.first == prediction.modelId && it.second == prediction.analysisPath }
            }
            lastWindow[key] = prediction.end
            for (rule in rules) {
                val key = Triple(prediction.modelId, prediction.analysisPath, rule.label)
                // Class index selects the score, so classes and scores must stay parallel.
                val best = prediction.classes.filter { it.mid in rule.names }.maxByOrNull { prediction.scores[it.index] }
                val threshold = ScoreSensitivity.threshold(rule.threshold.toDouble(), prediction.detectionSensitivity)
                val next = if (
                    prediction.signalEligible &&
                    best != null &&
                    prediction.scores[best.index] >= threshold
                ) {
                    (hits[key] ?: 0) + 1
                } else {
                    0
                }
                if (next == 0) {
                    // A long enough quiet stretch after the last detection re-arms the label for a new onset.
                    val quietStart = quietSince.getOrPut(key) { prediction.end }
                    // Example: last fired at 50,000 and the first miss ended at 60,000, so a miss
                    // ending at 76,000 gives a 16,000 quiet span and re-arms.
                    if (prediction.end - quietStart >= 16_000L && last[rule.label]?.let { quietStart > it } == true) {
                        rearmed += key
                    }
                } else {
                    quietSince.remove(key)
                    // A re-armed lane completing its streak marks the label as a new onset, which
                    // bypasses the hold-off below.
                    if (next >= rule.hits && key in rearmed) newOnsets += rule.label
                }
                hits[key] = next
                // Every window at or beyond the hit count adds evidence, not just the one
                // completing the streak.
                if (best != null && next >= rule.hits) {
                    accepted += ModelEvidence(
                        modelId = prediction.modelId,
                        modelName = prediction.modelName,
                        modelSha256 = prediction.modelSha256,
                        rawClass = best,
                        score = prediction.scores[best.index],
                        mappedLabel = rule.label,
                        windowStartSample = prediction.start,
                        windowEndSample = prediction.end,
                        inferenceMs = prediction.latencyMs,
                        inputGain = prediction.inputGain,
                        preprocessing = prediction.preprocessing,
                        analysisPath = prediction.analysisPath,
                        hopSamples = prediction.hopSamples,
                        detectionSensitivity = prediction.detectionSensitivity,
                        requestedBoost = prediction.requestedBoost,
                        controlsSource = prediction.controlsSource,
                        acceptanceThreshold = threshold,
                    )
                }
            }
        }
        // Helicopter evidence in this batch removes all aircraft evidence from it.
        if (accepted.any { it.mappedLabel == EventLabel.HELICOPTER }) {
            accepted.removeAll { it.mappedLabel == EventLabel.AIRCRAFT }
        }
        return accepted.groupBy { it.mappedLabel }.mapNotNull { (label, values) ->
            val prior = last[label]
            // Example: prior 1,000,000 and end 1,300,000 is held off unless a new onset; end
            // 1,480,000 fires.
            if (prior != null && (end <= prior || end - prior < 480_000L && label !in newOnsets)) {
                // Only evidence whose window spans the prior sample is reported as confirming that
                // earlier detection.
                values.filter { it.windowStartSample < prior && prior <= it.windowEndSample }
                    .takeIf { it.isNotEmpty() }
                    ?.let { onConfirmation(prior, label, it) }
                return@mapNotNull null
            }
            last[label] = end
            // Re-arm and quiet state for this label are dropped in every lane, so the next re-arm
            // needs quiet after this emission.
            rearmed.removeAll { it.third == label }
            quietSince.keys.removeAll { it.third == label }
            val confidence = values.maxOf { it.score }
            Detection(
                label = label,
                score = confidence,
                sample = end,
                source = "acoustic_ensemble_v2",
                detail = VERSION,
                anchor = "first_accepted_window_end",
                topClasses = values.map { ClassScore(it.rawClass.index, it.rawClass.name, it.score) },
                modelEvidence = values,
            )
        }
    }

    companion object {
        const val VERSION = "audioset-adjustable-v3"
        /**
         * Rules are applied in this order to every prediction, each keeping its own streak per
         * lane.
         */
        val rules = listOf(
            Rule(
                EventLabel.EXPLOSION,
                setOf("/m/014zdl", "/m/0_1c"),
                0.35f,
                1,
            ),
            Rule(
                EventLabel.AIRCRAFT,
                setOf("/m/0k5j", "/m/014yck", "/m/04229", "/m/0cmf2"),
                0.30f,
                2,
            ),
            Rule(EventLabel.HELICOPTER, setOf("/m/09ct_"), 0.32f, 2),
            Rule(
                EventLabel.UNCLASSIFIED,
                setOf("/m/02l6bg", "/m/032s66", "/m/04zjc", "/m/02z32qm", "/m/07qqyl4", "/m/0dgbq"),
                0.35f,
                2,
            ),
        )
    }
}

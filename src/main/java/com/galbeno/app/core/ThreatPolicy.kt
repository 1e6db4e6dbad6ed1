/*
 * Turns one 521-score window into event reports: each rule takes its best-scoring class, must
 * clear its threshold on enough consecutive calls, then is rate-limited per label. Run counts and
 * last-report samples live in the instance, so calls must come in increasing sample order.
 */
package com.galbeno.app.core

class ThreatPolicy {
    fun evaluate(scores: FloatArray, sample: Long, names: List<String>, signalEligible: Boolean = true): List<Detection> {
        require(scores.size == 521 && names.size == 521)
        // Ineligible windows reset all run counts but keep cooldowns.
        if (!signalEligible) { consecutive.clear(); return emptyList() }
        // The five highest classes overall ride along on every report.
        val top = scores.indices.sortedByDescending { scores[it] }.take(5)
            .map { ClassScore(it, names[it], scores[it]) }
        val detections = rules.mapNotNull { rule ->
            val best = rule.indices.maxByOrNull { scores[it] }!!
            val value = scores[best]
            // Example: AIRCRAFT needs 2 hits, so scores 0.31 then 0.40 report on the second call;
            // a dip below 0.30 between them resets the run.
            val hits = if (value >= rule.threshold) (consecutive[rule.label] ?: 0) + 1 else 0
            consecutive[rule.label] = hits
            if (hits < rule.hits) return@mapNotNull null
            // Cooldown of 480000 samples (30 s) per label between reports
            val previous = last[rule.label]
            // Run counts keep growing after a report, so this cooldown alone stops repeats while a
            // score stays high.
            if (previous != null && sample - previous < 480_000L) return@mapNotNull null
            last[rule.label] = sample
            Detection(rule.label, value, sample, "yamnet_audioset_v1",
                "${rule.detail} • ${names[best]}", "first_accepted_window_end", top)
        }.toMutableList()
        // A helicopter match supersedes a generic aircraft match
        if (detections.any { it.label == EventLabel.HELICOPTER }) {
            detections.removeAll { it.label == EventLabel.AIRCRAFT }
        }
        return detections
    }
    private val rules = listOf(
        Rule(EventLabel.EXPLOSION, listOf(420, 424), .35f, 1, "صدای انفجاری؛ بمب یا علت آن از صدا تأیید نمی‌شود"),
        Rule(EventLabel.AIRCRAFT, listOf(329, 330, 331, 334), .30f, 2, "صدای هواگرد یا موتور جت؛ نظامی یا غیرنظامی نامشخص"),
        Rule(EventLabel.HELICOPTER, listOf(333), .32f, 2, "شباهت صوتی به بالگرد"),
        Rule(EventLabel.UNCLASSIFIED, listOf(332, 421, 422, 423, 430, 391), .35f, 2,
            "صدای مشکوک ملخ/روتور، ضربه\u0654 انفجاری یا آژیر؛ پهپاد یا موشک تأیید نشده")
    )
    private data class Rule(val label: EventLabel, val indices: List<Int>, val threshold: Float, val hits: Int, val detail: String)
    private val consecutive = mutableMapOf<EventLabel, Int>()
    private val last = mutableMapOf<EventLabel, Long>()
}

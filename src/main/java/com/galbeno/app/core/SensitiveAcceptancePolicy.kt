package com.galbeno.app.core

/**
 * Sensitive mode rejects an event when any of its sounds has a non-silence class outside the
 * threat model classes scoring between 0.2 and 1.
 */
object SensitiveAcceptancePolicy {
    private const val SILENCE_MID = "/m/028v0c"
    /**
     * Built once when the object is first used.
     */
    private val threatMids = ModelPolicy.rules.flatMap { it.names }.toSet()

    fun shouldReject(event: SensitiveEvent, enabled: Boolean): Boolean {
        if (!enabled) return false
        // One qualifying class in any sound rejects the whole event. Non-finite scores and blank
        // mids never count.
        return event.sounds.any { sound ->
            sound.classes.any { score ->
                score.score.isFinite() && score.score in 0.20f..1f &&
                    score.original.mid.isNotBlank() && score.original.mid != SILENCE_MID &&
                    score.original.mid !in threatMids
            }
        }
    }
}

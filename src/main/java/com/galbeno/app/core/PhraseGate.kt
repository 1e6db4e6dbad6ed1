/*
 * Decides when a recognized greeting fires. Partial results need two consecutive hits, finals fire
 * at once, and a hit within cooldownSamples of the last emission is dropped.
 */
package com.galbeno.app.core

class PhraseGate(private val cooldownSamples: Long = 80_000L) {
    private var lastEmission: Long? = null
    private var partialHits = 0

    fun accept(text: String, isFinal: Boolean, endSample: Long): Boolean {
        if (!PersianText.hasGreeting(text)) {
            partialHits = 0
            return false
        }
        partialHits++
        if (!isFinal && partialHits < 2) return false
        val previous = lastEmission
        // With the default 80,000, a hit ending at 150,000 after an emission at 100,000 is
        // rejected.
        if (previous != null && endSample - previous < cooldownSamples) return false
        lastEmission = endSample
        partialHits = 0
        return true
    }

    fun resetUtterance() {
        partialHits = 0
    }
}

package com.galbeno.app.core

import kotlin.collections.ArrayDeque
import kotlin.math.abs

class SensitiveOverlapLedger {
    private val known = ArrayDeque<Detection>()

    @Synchronized
    fun committed(d: Detection) {
        // Sensitive detections are never stored, so a sensitive clip is only ever matched against
        // ordinary detections.
        if (d.sensitive != null) return
        known.addLast(d)
        // Keeps only the 64 most recent detections.
        while (known.size > 64) known.removeFirst()
    }

    // A sensitive clip is a duplicate when a recent detection lies near its cue, carries all of its classes
    // and has a model window covering the cue sample.
    @Synchronized
    fun duplicate(clip: CompletedClip): Boolean {
        val event = clip.context.detection.sensitive ?: return false
        val mids = event.sounds.flatMap { it.classes }.map { it.original.mid }.toSet()
        // Without this, `all` on an empty set would match any nearby detection.
        if (mids.isEmpty()) return false
        return known.any { detection ->
            val detectionMids = detection.modelEvidence.map { it.rawClass.mid }.toSet()
            abs(detection.sample - event.cue.sample) <= 32_000L &&
                mids.all { it in detectionMids } &&
                detection.modelEvidence.any { event.cue.sample > it.windowStartSample && event.cue.sample <= it.windowEndSample }
        }
    }
}

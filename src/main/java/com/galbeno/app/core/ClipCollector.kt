/*
 * Captures fixed-length PCM clips around detection anchors from a continuous audio stream. append
 * writes each batch into a shared ring buffer and also copies it into every pending clip,
 * returning clips that become full; trigger builds a clip from history already in the ring and
 * either finishes it at once or queues it for later batches. Every public method is synchronized
 * because the ring, the pending list and the silenced ranges are shared. snapshots and
 * finishPending return partial clips cut to their filled length, and only finishPending empties
 * the queue.
 */
package com.galbeno.app.core

class ClipCollector(private val maxPending: Int = 8) {
    data class TriggerResult(val accepted: Boolean, val completed: CompletedClip? = null, val rejection: String? = null)

    private val ring = PcmRing(720000)
    private val pending = mutableListOf<Pending>()
    private val silencedRanges = ArrayDeque<LongRange>()

    @Synchronized fun endSample(): Long = ring.endSample

    @Synchronized fun pendingCount(): Int = pending.size

    @Synchronized fun snapshots(): List<CompletedClip> = pending.map { finish(it, complete = false, reason = "checkpoint") }

    @Synchronized fun append(samples: ShortArray, silenced: Boolean): List<CompletedClip> {
        val start = ring.endSample
        ring.append(samples)
        val end = ring.endSample
        if (silenced && end > start) silencedRanges.addLast(start until end)
        // Drop silenced ranges that have fallen out of the ring buffer
        while (silencedRanges.isNotEmpty() && silencedRanges.first().last < ring.firstSample) silencedRanges.removeFirst()
        val done = mutableListOf<CompletedClip>()
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            // Taking the latest of these bounds avoids copying samples twice or writing before the
            // clip: if a batch covers 1000 to 2000 and a clip is filled to 1500 and ends at 1800,
            // only 1500 to 1800 is copied.
            val copyStart = maxOf(start, item.filledUntil, item.start, 0L)
            val copyEnd = minOf(end, item.end)
            if (copyEnd > copyStart) {
                samples.copyInto(item.pcm, (copyStart - item.start).toInt(), (copyStart - start).toInt(), (copyEnd - start).toInt())
                item.filledUntil = copyEnd
                if (silenced) item.silenced = true
            }
            // A clip can finish here even when this batch added nothing to it.
            if (item.filledUntil >= item.end) {
                done += finish(item, complete = true, reason = null)
                iterator.remove()
            }
        }
        return done
    }

    @Synchronized fun trigger(context: EventContext): TriggerResult {
        val anchor = context.detection.sample
        if (anchor < 0 || anchor > ring.endSample) return TriggerResult(false, rejection = "invalid_anchor")
        if (pending.size >= maxPending) return TriggerResult(false, rejection = "capture_capacity")
        // Clip spans 160000 samples before the anchor and 320000 after it
        val start = anchor - PRE_SAMPLES
        val end = anchor + POST_SAMPLES
        val requestedStart = maxOf(0L, start)
        // The ring no longer holds the clip's start, so the history cannot be rebuilt.
        if (requestedStart < ring.firstSample) return TriggerResult(false, rejection = "audio_history_expired")
        val requestedEnd = minOf(end, ring.endSample)
        val clip = ShortArray(CLIP_SAMPLES)
        if (requestedEnd > requestedStart) {
            ring.copyRange(requestedStart, (requestedEnd - requestedStart).toInt())
                .copyInto(clip, (requestedStart - start).toInt())
        }
        // For anchor 60000, start is -100000, so 100000 leading samples stay zero and history is
        // copied at clip offset 100000.
        val missingPrefix = (-start).coerceAtLeast(0).toInt()
        // The clip is flagged if any recorded silenced range overlaps the history just copied.
        val silenced = silencedRanges.any { it.first < requestedEnd && it.last >= requestedStart }
        val item = Pending(context, start, end, clip, PRE_SAMPLES - missingPrefix, missingPrefix, requestedEnd, silenced)
        // When the ring already reaches the clip's end, the clip is returned now and never queued.
        return if (requestedEnd >= end) TriggerResult(true, finish(item, complete = true, reason = null))
        else { pending += item; TriggerResult(true) }
    }

    @Synchronized fun finishPending(reason: String): List<CompletedClip> =
        pending.map { finish(it, false, reason) }.also { pending.clear() }

    private fun finish(item: Pending, complete: Boolean, reason: String?): CompletedClip {
        // A partial clip is cut to the samples filled since its start, clamped to the clip length.
        val samples = if (complete) CLIP_SAMPLES else (item.filledUntil - item.start).toInt().coerceIn(0, CLIP_SAMPLES)
        val pcm = if (samples == CLIP_SAMPLES) item.pcm else item.pcm.copyOf(samples)
        // A clip with a missing prefix is never reported complete, and it gets a default stop
        // reason when no reason is passed.
        return CompletedClip(
            context = item.context,
            pcm = pcm,
            preAvailableSamples = item.preAvailable,
            missingPrefixSamples = item.missingPrefix,
            complete = complete && item.missingPrefix == 0,
            microphoneSilenced = item.silenced,
            stopReason = reason ?: if (item.missingPrefix > 0) "missing_pre_history" else null
        )
    }

    private data class Pending(
        val context: EventContext,
        val start: Long,
        val end: Long,
        val pcm: ShortArray,
        val preAvailable: Int,
        val missingPrefix: Int,
        var filledUntil: Long,
        var silenced: Boolean
    )
}

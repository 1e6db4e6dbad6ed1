package com.galbeno.app.core

import java.time.Instant

/** Capture instant with the original monotonic timeline retained when available. */
data class RecordedTime(
    val epochSecond: Long,
    val nano: Int,
    val elapsedRealtimeNanos: Long?,
    val clockReadSpanNanos: Long? = null,
    val bootCount: Int? = null,
) {
    val instant: Instant get() = Instant.ofEpochSecond(epochSecond, nano.toLong())
    val epochMs: Long get() = instant.toEpochMilli()

    /** Shifts this time by [sample] samples at 16 kHz, moving the elapsed
     * timeline by the same offset. */
    fun atSample(sample: Long): RecordedTime {
        // Splitting whole seconds from the remainder keeps sample × 1e9 from overflowing Long. For
        // example, 24000 samples give 1 s + 0.5 s = 1,500,000,000 ns.
        val wholeNanos = sample / SAMPLE_RATE * 1_000_000_000L
        val remainder = sample % SAMPLE_RATE
        val fractionNanos = remainder * 1_000_000_000L / SAMPLE_RATE
        val offsetNanos = wholeNanos + fractionNanos
        val offset = instant.plusNanos(offsetNanos)
        // The elapsed timeline moves by the same offset, and a null stays null. Boot count and
        // read span carry over unchanged.
        return copy(
            epochSecond = offset.epochSecond,
            nano = offset.nano,
            elapsedRealtimeNanos = elapsedRealtimeNanos?.plus(offsetNanos),
        )
    }
}

/*
 * Estimates the hours of battery left from charge readings taken over a 15-minute window. Each
 * sample call adds a reading, drops readings older than the window and reports a state. Charging,
 * a missing reading, a gap of more than 30 seconds, time going backwards or a rise in charge each
 * discard the history and start collection again.
 */
package com.galbeno.app.core

import kotlin.math.roundToLong

/** Time-derived battery estimate from charge-counter observations. */
class BatteryEstimate {
    data class Result(
        val state: State,
        val hours: Double? = null,
        val observedMs: Long = 0L,
    )

    enum class State { COLLECTING, CHARGING, UNAVAILABLE, NO_DRAIN, READY }

    private data class Point(val atMs: Long, val chargeUah: Long)

    private val points = ArrayDeque<Point>()
    private var result = Result(State.COLLECTING)

    fun reset() {
        points.clear()
        result = Result(State.COLLECTING)
    }

    fun sample(now: Long, chargeUah: Long?, charging: Boolean): Result {
        if (charging || chargeUah == null || chargeUah <= 0L) {
            reset()
            result = Result(if (charging) State.CHARGING else State.UNAVAILABLE)
            return result
        }
        points.lastOrNull()?.let { last ->
            if (now < last.atMs || now - last.atMs > MAX_GAP_MS || chargeUah > last.chargeUah) {
                reset()
            } else if (now - last.atMs < 1_000L) {
                // Samples closer than a second apart are ignored.
                return result
            }
        }
        points.addLast(Point(now, chargeUah))
        val cutoff = now - WINDOW_MS
        // Keeps the newest point at or before the cutoff, so the window start can be interpolated.
        // For example, with points at cutoff−5 s and cutoff−2 s, the first one is dropped.
        while (points.size > 1 && points[1].atMs <= cutoff) points.removeFirst()
        val first = points.first()
        // No point reaches back to the cutoff yet, so the window is not full and only the elapsed
        // time is reported.
        if (first.atMs > cutoff) {
            result = Result(State.COLLECTING, observedMs = (now - first.atMs).coerceAtLeast(0L))
            return result
        }
        // Charge at the window start, interpolated between the two points straddling the cutoff.
        val baseline = if (first.atMs == cutoff) first.chargeUah else {
            // For example, 1000 µAh at cutoff−10 s and 900 µAh at cutoff+10 s give a baseline of
            // 950 µAh.
            val next = points[1]
            (first.chargeUah + (next.chargeUah - first.chargeUah).toDouble() *
                (cutoff - first.atMs) / (next.atMs - first.atMs)).roundToLong()
        }
        val hours = CapacityPolicy.remainingHours(WINDOW_MS, baseline, chargeUah, false)
        result = Result(
            if (hours != null) State.READY else if (baseline == chargeUah) State.NO_DRAIN else State.UNAVAILABLE,
            hours,
            WINDOW_MS,
        )
        return result
    }

    companion object {
        const val WINDOW_MS = 15L * 60L * 1000L
        private const val MAX_GAP_MS = 30_000L
    }
}

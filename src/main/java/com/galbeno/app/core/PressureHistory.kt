/*
 * Keeps a short, strictly time-ordered buffer of barometric readings and finds the newest one at
 * or before an event time. add filters and trims under the same lock that snapshot reads under, so
 * one instance can be shared across threads.
 */
package com.galbeno.app.core

class PressureHistory {
    private val readings = ArrayDeque<PressureReading>()

    @Synchronized
    fun clear() {
        readings.clear()
    }

    @Synchronized
    fun add(reading: PressureReading): Boolean {
        if (!reading.hPa.isFinite() || reading.hPa <= 0.0 || reading.hPa > 2_000.0 || reading.elapsedNanos <= 0L) {
            return false
        }
        val last = readings.lastOrNull()?.elapsedNanos
        // Readings less than 0.5 s after the last accepted one are rejected, and so are earlier
        // ones, because the difference is negative.
        if (last != null && reading.elapsedNanos - last < 500_000_000L) {
            return false
        }
        readings.addLast(reading)
        // Keeps at most 240 readings, spanning no more than 120 s before the newest.
        while (readings.size > 240 || reading.elapsedNanos - readings.first().elapsedNanos > 120_000_000_000L) {
            readings.removeFirst()
        }
        return true
    }

    @Synchronized
    fun snapshot(eventNanos: Long, unavailable: String): EnvironmentSnapshot {
        val sample = readings.lastOrNull { it.elapsedNanos <= eventNanos }
            ?: return EnvironmentSnapshot(unavailable, null, null)
        if (eventNanos - sample.elapsedNanos > 15_000_000_000L) {
            return EnvironmentSnapshot("stale", null, null)
        }
        return EnvironmentSnapshot("available", sample, sample.elapsedNanos - eventNanos)
    }
}

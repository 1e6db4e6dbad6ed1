/*
 * Keeps the latest capacity PCM samples in a circular buffer addressed by absolute sample number,
 * so callers can copy any range still held.
 */
package com.galbeno.app.core

class PcmRing(val capacity: Int) {
    init {
        require(capacity > 0)
    }

    private val data = ShortArray(capacity)
    var endSample: Long = 0
        private set

    val firstSample: Long
        get() = (endSample - capacity).coerceAtLeast(0)

    fun append(samples: ShortArray) {
        for (value in samples) {
            data[(endSample % capacity).toInt()] = value
            endSample++
        }
    }

    fun copyRange(start: Long, count: Int): ShortArray {
        // With capacity 4 after 10 appends, samples 6..9 are held: copyRange(5, 2) fails, and
        // copyRange(7, 3) reads slots 3, 0, 1.
        require(count >= 0 && start >= firstSample && start + count <= endSample)
        return ShortArray(count) { offset -> data[((start + offset) % capacity).toInt()] }
    }

    fun tail(count: Int): ShortArray = copyRange(endSample - count, count)
}

package com.galbeno.app.core

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Schedules analysis windows for several paths from one shared PCM ring.
 *
 * Each path has its own cursor and bounded queue. When a queue is full, its
 * oldest window is dropped and reported through [onSkipped].
 */
class AnalysisScheduler(
    paths: List<AnalysisPath>,
    private val perPathCapacity: Int = 4,
    private val onSkipped: (AnalysisPath, Int) -> Unit = { _, _ -> },
) {
    data class Work(val path: AnalysisPath, val end: Long, val pcm: ShortArray)

    private data class Lane(val path: AnalysisPath, var next: Long, val queue: ArrayDeque<Work> = ArrayDeque())

    private val lock = ReentrantLock()
    private val ready = lock.newCondition()
    private val ring = PcmRing(176_000)
    private var lanes = emptyList<Lane>()
    private var closed = false

    init {
        require(perPathCapacity > 0)
        replace(paths)
    }

    fun replace(paths: List<AnalysisPath>) = lock.withLock {
        require(paths.isNotEmpty() && paths.map { it.id }.distinct().size == paths.size)
        // The ring holds 176000 samples, so a full window plus one 16000-sample packet always
        // fits.
        require(paths.all { it.window <= AnalysisPlan.MAX_WINDOW })

        // Pending windows of the old lanes are reported as skipped and dropped.
        for (lane in lanes) if (lane.queue.isNotEmpty()) onSkipped(lane.path, lane.queue.size)
        // Each lane starts at the first hop-aligned window end after the ring's current end, so
        // audio already buffered is never queued. With window 16000, hop 8000 and endSample 50000,
        // next is 16000 + (34000 / 8000 + 1) * 8000 = 56000.
        lanes = paths.map { path ->
            val next = if (ring.endSample < path.window) path.window.toLong()
            else path.window + ((ring.endSample - path.window) / path.hop + 1) * path.hop
            Lane(path, next)
        }
        ready.signalAll()
    }

    fun append(pcm: ShortArray) = lock.withLock {
        if (closed) return@withLock
        var offset = 0
        // Feed the ring in packets of at most 16 000 samples.
        val packet = 16_000
        // Lanes are drained after every packet, so every window start is still inside the ring
        // when it is copied.
        while (offset < pcm.size) {
            val n = minOf(packet, pcm.size - offset)
            // An input that fits in one packet is passed whole rather than copied.
            ring.append(if (offset == 0 && n == pcm.size) pcm else pcm.copyOfRange(offset, offset + n))
            offset += n
            for (lane in lanes) {
                while (lane.next <= ring.endSample) {
                    if (lane.queue.size == perPathCapacity) {
                        lane.queue.removeFirst()
                        onSkipped(lane.path, 1)
                    }
                    lane.queue.addLast(
                        Work(lane.path, lane.next, ring.copyRange(lane.next - lane.path.window, lane.path.window))
                    )
                    lane.next += lane.path.hop
                }
            }
        }
        ready.signalAll()
    }

    /** Picks the lane whose oldest window ends earliest, then the shortest window, then the path id. */
    private fun pollLocked(): Work? = lanes.filter { it.queue.isNotEmpty() }
        .minWithOrNull(
            compareBy<Lane> { it.queue.first().end }
                .thenBy { it.path.window }
                .thenBy { it.path.id }
        )?.queue?.removeFirst()

    fun poll(): Work? = lock.withLock { if (closed) null else pollLocked() }

    @Throws(InterruptedException::class)
    fun take(): Work? = lock.withLock {
        // Waits once, so null means either closed or nothing queued within about 200 ms.
        if (!closed && lanes.all { it.queue.isEmpty() }) ready.await(200, TimeUnit.MILLISECONDS)
        if (closed) null else pollLocked()
    }

    fun pending(): Int = lock.withLock { lanes.sumOf { it.queue.size } }

    fun close() = lock.withLock {
        closed = true
        for (lane in lanes) lane.queue.clear()
        ready.signalAll()
    }
}

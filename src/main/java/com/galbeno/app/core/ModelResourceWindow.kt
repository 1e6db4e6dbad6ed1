/*
 * Keeps a sliding 15-minute history of timed runs for each model id and condenses it into
 * per-model summaries with a 90-bin chart. Callers mark ids active with activate, bracket work
 * with begin and end, and hand finished runs to record. snapshot then prunes the history and clips
 * each run to the observed part of the window. Every public method is synchronized and shares the
 * models map. Runs for one id must arrive in non-overlapping, time-ordered sequence.
 */
package com.galbeno.app.core

/** Keeps recent model runs whose durations can be clipped exactly to the monitor window. */
class ModelResourceWindow {
    /**
     * Insertion-ordered, so snapshot keeps first-activation order among models with the same
     * active flag after its stable sort.
     */
    private val models = linkedMapOf<String, Model>()

    @Synchronized
    fun activate(ids: List<String>, now: Long) {
        // The second prune removes models that this loop just deactivated and that hold no runs.
        prune(now)
        for ((id, model) in models) {
            model.active = id in ids
            if (!model.active) model.runningSince = null
        }
        // New ids get firstNs = now. Existing models keep their original firstNs, so observation
        // time is not reset.
        ids.forEach { models.getOrPut(it) { Model(now) }.active = true }
        prune(now)
    }

    @Synchronized
    fun deactivate() {
        models.values.forEach { it.active = false; it.runningSince = null }
    }

    @Synchronized
    fun begin(id: String, now: Long) {
        // Unknown or inactive models are ignored, so their runningMs stays null.
        models[id]?.takeIf { it.active }?.runningSince = now
    }

    @Synchronized
    fun end(id: String) {
        models[id]?.runningSince = null
    }

    @Synchronized
    fun record(id: String, run: Run) {
        // Runs for ids that were never activated, or that have already been pruned, are dropped
        // silently.
        val model = models[id] ?: return
        // Cleared before validation, so even a run rejected by require ends the running state.
        model.runningSince = null
        require(run.endNs > run.startNs && run.cores > 0)
        run.processCpuMs?.let { require(it.isFinite() && it >= 0) }
        run.memory?.let {
            require(it.atNs in 0..run.endNs && it.appPssMb.isFinite() && it.appPssMb > 0)
        }
        val previous = model.runs.lastOrNull()
        // Keeps the deque ordered by end time, which lets prune inspect only the head.
        require(previous == null || run.startNs >= previous.endNs)
        model.runs.addLast(run)
        while (model.runs.size > MAX_RECORDS) {
            // Past 4,096 runs the oldest is evicted, and observation restarts at its end. The
            // dropped span is therefore not counted as idle time.
            model.retainedSinceNs = maxOf(model.retainedSinceNs, model.runs.removeFirst().endNs)
        }
        // Pruning here is relative to the run's end, not to wall-clock time.
        prune(run.endNs)
    }

    private fun prune(now: Long) {
        val horizon = now - WINDOW_NS
        for (model in models.values) {
            // A run ending exactly on the horizon is dropped. A run that straddles the horizon is
            // kept and clipped by overlap in snapshot.
            while (model.runs.firstOrNull()?.endNs.let { it != null && it <= horizon }) {
                model.runs.removeFirst()
            }
        }
        models.entries.removeAll { (_, model) -> !model.active && model.runs.isEmpty() }
    }

    @Synchronized
    fun snapshot(now: Long): List<Summary> = run {
        prune(now)
        models.map { (id, model) ->
            val start = maxOf(now - WINDOW_NS, model.firstNs, model.retainedSinceNs)

            // Fraction of the run's duration that falls inside [from, until).
            fun overlap(run: Run, from: Long = start, until: Long = now): Double {
                val left = maxOf(run.startNs, from)
                val right = minOf(run.endNs, until)
                return (right - left).coerceAtLeast(0L) / (run.endNs - run.startNs).toDouble()
            }

            // For example, a model first seen five minutes ago gives start = now minus 300 s, so
            // observed is 300,000 ms.
            val observed = ((now - start).coerceAtLeast(0L) / 1_000_000.0)
            // Runs ending after now are excluded entirely, not clipped.
            val history = model.runs.filter { it.startNs < now && it.endNs > start && it.endNs <= now }
            val busyMs = history.sumOf { it.durationMs * overlap(it) }
            val cpuParts = history.mapNotNull { it.processCpuMs?.div(it.cores)?.times(overlap(it)) }
            val cpuTime = cpuParts.sum()
            val cpuExact = history.isNotEmpty() && history.all { it.processCpuMs != null }
            val cpuRuns = history.mapNotNull { run -> run.cpuPercent?.let { it to run.durationMs * overlap(run) } }
            // Samples taken before start are excluded, and samples with the same timestamp are
            // counted only once.
            val memory = history.mapNotNull { it.memory }.filter { it.atNs >= start }.distinctBy { it.atNs }
            val lastRun = history.lastOrNull()
            val bins = DoubleArray(90)
            val cpuBins = DoubleArray(90)
            val binObserved = BooleanArray(90)
            val binCpuMissing = BooleanArray(90)
            // Bins are 10 s wide from the window's start. For example, a run starting 25 s after
            // base lands first in bin 2.
            val base = now - WINDOW_NS
            for (run in history) {
                val first = (((run.startNs.coerceAtLeast(start)) - base) / BIN_NS).toInt().coerceIn(0, 89)
                // The minus 1 keeps a run ending exactly on a bin edge out of the next bin.
                val last = ((run.endNs - base - 1) / BIN_NS).toInt().coerceIn(0, 89)
                for (bin in first..last) {
                    val binStart = maxOf(base + bin * BIN_NS, start)
                    val binEnd = base + (bin + 1) * BIN_NS
                    val fraction = overlap(run, binStart, binEnd)
                    if (fraction > 0) {
                        binObserved[bin] = true
                        bins[bin] += run.durationMs * fraction
                        val cpuMs = run.processCpuMs
                        // A single run without CPU time makes the whole bin's CPU value null.
                        if (cpuMs == null) binCpuMissing[bin] = true else cpuBins[bin] += cpuMs / run.cores * fraction
                    }
                }
            }
            val points = (0 until 90).map { bin ->
                val binStart = base + bin * BIN_NS
                val binEnd = binStart + BIN_NS
                // A full bin is observed for 10,000 ms, the bin containing start only partly, and
                // earlier bins for 0 ms.
                val observedMs = (binEnd - maxOf(binStart, start)).coerceAtLeast(0L) / 1_000_000.0
                // Midpoint of the bin, in milliseconds.
                val capturedMs = (binStart + BIN_NS / 2) / 1_000_000
                Point(
                    atMs = capturedMs,
                    busyPercent = if (binObserved[bin] && observedMs > 0) (bins[bin] / observedMs * 100).coerceIn(0.0, 100.0) else null,
                    cpuPercent = if (binObserved[bin] && observedMs > 0 && !binCpuMissing[bin]) {
                        (cpuBins[bin] / observedMs * 100).coerceIn(0.0, 100.0)
                    } else null,
                )
            }
            // current is set only while the model is active and its last run ended within the past
            // 10 s. meanCpuPercent weights each run's cpuPercent by its clipped duration.
            Summary(
                id = id,
                active = model.active,
                observedMs = observed.toLong(),
                runningMs = model.runningSince?.let { (now - it).coerceAtLeast(0L) / 1_000_000.0 },
                latest = lastRun,
                current = lastRun?.takeIf { model.active && now - it.endNs <= 10_000_000_000L },
                runs = history.size,
                failures = history.count { !it.succeeded },
                totalMs = busyMs,
                meanMs = history.takeIf { it.isNotEmpty() }?.map { it.durationMs }?.average(),
                p95Ms = history.takeIf { it.isNotEmpty() }?.map { it.durationMs }?.let(CapacityPolicy::p95),
                peakMs = history.maxOfOrNull { it.durationMs },
                dutyPercent = busyMs.takeIf { observed > 0 && history.isNotEmpty() }?.let { (it / observed * 100).coerceIn(0.0, 100.0) },
                cpuWindowPercent = cpuTime.takeIf { cpuExact && observed > 0 }?.let { (it / observed * 100).coerceIn(0.0, 100.0) },
                meanCpuPercent = cpuRuns.takeIf { it.isNotEmpty() }?.sumOf { it.first * it.second }
                    ?.div(cpuRuns.sumOf { it.second }),
                peakCpuPercent = cpuRuns.maxOfOrNull { it.first },
                lastMemory = memory.maxByOrNull { it.atNs },
                meanMemoryMb = memory.takeIf { it.isNotEmpty() }?.map { it.appPssMb }?.average(),
                peakMemoryMb = memory.maxOfOrNull { it.appPssMb },
                memorySamples = memory.size,
                chart = points,
            )
        }.sortedByDescending { it.active }
    }

    data class Run(
        val startNs: Long,
        val endNs: Long,
        val processCpuMs: Double?,
        val cores: Int,
        val memory: Memory? = null,
        val succeeded: Boolean = true,
    ) {
        /**
         * For example, 2,500,000,000 ns gives 2500.0 ms.
         */
        val durationMs get() = (endNs - startNs) / 1_000_000.0
        /**
         * CPU time per wall-clock ms per core. For example, 3000 CPU ms over a 1000 ms run on 4
         * cores gives 75%.
         */
        val cpuPercent get() = processCpuMs?.let { (it / durationMs / cores * 100).coerceIn(0.0, 100.0) }
    }

    data class Memory(val atNs: Long, val appPssMb: Double)

    data class Point(
        val atMs: Long,
        /** Busy share of this bin's observed time, or null if no run overlapped it. */
        val busyPercent: Double?,
        /** Null when no run overlapped the bin or a run in it had no CPU time. */
        val cpuPercent: Double?,
    )

    data class Summary(
        val id: String,
        val active: Boolean,
        val observedMs: Long,
        val runningMs: Double?,
        val latest: Run?,
        val current: Run?,
        val runs: Int,
        val failures: Int,
        val totalMs: Double,
        val meanMs: Double?,
        val p95Ms: Double?,
        val peakMs: Double?,
        val dutyPercent: Double?,
        /** Null unless every observed run supplied a CPU clock. */
        val cpuWindowPercent: Double?,
        val meanCpuPercent: Double?,
        val peakCpuPercent: Double?,
        val lastMemory: Memory?,
        val meanMemoryMb: Double?,
        val peakMemoryMb: Double?,
        val memorySamples: Int,
        val chart: List<Point>,
    )

    /**
     * retainedSinceNs only moves forward, and runningSince is non-null between begin and end or
     * record.
     */
    private data class Model(
        val firstNs: Long,
        var retainedSinceNs: Long = firstNs,
        var active: Boolean = true,
        var runningSince: Long? = null,
        val runs: ArrayDeque<Run> = ArrayDeque(),
    )

    companion object {
        const val WINDOW_NS = 15L * 60L * 1_000_000_000L
        /**
         * 900 s split into 90 bins gives 10 s per bin.
         */
        const val BIN_NS = WINDOW_NS / 90
        const val MAX_RECORDS = 4_096
    }
}

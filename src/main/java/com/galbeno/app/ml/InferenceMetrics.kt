/*
 * Keeps one immutable InferenceSnapshot of inference pipeline counters and replaces it whole on
 * each update, so readers always see a consistent set of values. reset builds one entry per
 * analysis path from AnalysisPlan for the given model ids and clears latency history.
 * modelsChanged rebuilds that baseline but copies the running counters across. record folds one
 * prediction into its path entry, keeps recent latencies for the p95, and recomputes the cycle
 * estimate. Every writer is synchronized on the object.
 */
package com.galbeno.app.ml

import com.galbeno.app.core.AnalysisPath
import com.galbeno.app.core.AnalysisPlan
import com.galbeno.app.core.CapacityPolicy
import com.galbeno.app.core.ModelPrediction

/** Live counters for the inference pipeline. */
object InferenceMetrics {
    /**
     * Volatile so readers outside the lock see the latest snapshot; the private setter leaves
     * replacement to the synchronized methods here.
     */
    @Volatile
    var snapshot: InferenceSnapshot = InferenceSnapshot()
        private set

    /**
     * Recent latencies per path id, in the same "model:path" form as the snapshot keys; guarded by
     * the object's lock.
     */
    private val history = mutableMapOf<String, ArrayDeque<Double>>()

    @Synchronized
    fun reset(
        ids: List<String>,
        cadence: Double = 1000.0,
    ) {
        history.clear()
        snapshot = InferenceSnapshot(
            cadenceMs = cadence,
            activeModels = ids,
            paths = ids.flatMap(AnalysisPlan::forModel)
                .associate { path -> path.id to PathSnapshot(path = path) },
        )
    }

    @Synchronized
    fun modelsChanged(ids: List<String>) {
        val current = snapshot
        // reset takes the same reentrant lock, and its cleared history, backlog, cycleMs and
        // per-path stats stay cleared.
        reset(ids, current.cadenceMs)
        // Running counters carry over to the fresh baseline.
        snapshot = snapshot.copy(
            cycles = current.cycles,
            skippedWindows = current.skippedWindows,
            queueFrames = current.queueFrames,
            sensitivePending = current.sensitivePending,
            sensitiveRuns = current.sensitiveRuns,
            sensitiveOverflows = current.sensitiveOverflows,
            sensitiveIgnored = current.sensitiveIgnored,
        )
    }

    @Synchronized
    fun sensitiveIgnored() {
        snapshot = snapshot.copy(sensitiveIgnored = snapshot.sensitiveIgnored + 1)
    }

    @Synchronized
    fun sensitiveRun() {
        snapshot = snapshot.copy(sensitiveRuns = snapshot.sensitiveRuns + 1)
    }

    @Synchronized
    fun sensitiveQueue(count: Int) {
        snapshot = snapshot.copy(sensitivePending = count)
    }

    @Synchronized
    fun sensitiveSkipped() {
        snapshot = snapshot.copy(sensitiveOverflows = snapshot.sensitiveOverflows + 1)
    }

    @Synchronized
    fun skipped(path: AnalysisPath, count: Int) {
        require(count >= 0)
        val paths = snapshot.paths.toMutableMap()
        // An unknown path id still adds to skippedWindows but gets no per-path entry.
        paths[path.id]?.let { existing ->
            paths[path.id] = existing.copy(skipped = existing.skipped + count)
        }
        snapshot = snapshot.copy(
            skippedWindows = snapshot.skippedWindows + count,
            paths = paths,
        )
    }

    @Synchronized
    fun queue(frames: Int, backlog: Int) {
        snapshot = snapshot.copy(
            queueFrames = frames,
            analysisBacklog = backlog,
        )
    }

    @Synchronized
    fun record(
        p: ModelPrediction,
        lagMs: Double,
    ) {
        val id = "${p.modelId}:${p.analysisPath}"
        // Predictions for paths outside the current plan are dropped without touching history or
        // cycles.
        val existing = snapshot.paths[id] ?: return
        val samples = history.getOrPut(id) { ArrayDeque() }
        samples.addLast(p.latencyMs)
        // Caps the window at 60 samples, so the 61st drops the oldest.
        while (samples.size > 60) samples.removeFirst()

        val paths = snapshot.paths + (id to existing.copy(
            runs = existing.runs + 1,
            latestMs = p.latencyMs,
            p95Ms = CapacityPolicy.p95(samples.toList()),
            inputGain = p.inputGain,
            lagMs = lagMs.coerceAtLeast(0.0),
        ))
        // Share of each hop spent in the latest run, scaled to the polling cadence.
        val cycleMs = paths.values.sumOf { (it.latestMs ?: 0.0) / it.path.hopMs } * snapshot.cadenceMs
        snapshot = snapshot.copy(
            cycles = snapshot.cycles + 1,
            cycleMs = cycleMs,
            paths = paths,
        )
    }
}

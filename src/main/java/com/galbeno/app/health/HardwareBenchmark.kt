/*
 * Benchmarks the acoustic models on synthetic audio, one background run at a time, and publishes
 * progress and results through volatile fields that callers poll. start refuses to run while
 * monitoring or calibration is busy. Its worker thread times every catalog model alone, plus the
 * selected models together, pacing each analysis path to its own hop, and then writes a JSON
 * report. restore reloads that report only while its schema, contract, firmware and model hashes
 * still match. cancel sets a flag that checkRun reads at the next guard, and failureStatus turns
 * the thrown message into a status key.
 */
package com.galbeno.app.health

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.galbeno.app.calibration.CalibrationSession
import com.galbeno.app.core.AnalysisPath
import com.galbeno.app.core.CapacityPolicy
import com.galbeno.app.core.SAMPLE_RATE
import com.galbeno.app.data.AndroidTime
import com.galbeno.app.ml.AcousticEngine
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.service.MonitorRuntime
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.sin

object HardwareBenchmark {
    /**
     * Written into the report and compared on restore, so any change makes restore ignore every
     * earlier report.
     */
    const val CONTRACT = "multi-window-v1_onnx1.23.2_litert1.4.0_cpu2_raw_12s_memory-only-v1"
    /**
     * Set before the worker starts and cleared in its finally block, so start keeps returning
     * false until the thread ends.
     */
    @Volatile var running = false; private set
    @Volatile var statusKey = "capacity_ready"; private set
    @Volatile var currentModels = ""; private set
    @Volatile var errorDetail: String? = null; private set
    /**
     * Replaced with a fresh copy after each group, so pollers see partial results while later
     * groups still run.
     */
    @Volatile var result: List<CapacityResult> = emptyList(); private set
    @Volatile var measurementEpochMs: Long? = null; private set

    private val cancelled = AtomicBoolean(false)

    @Synchronized
    fun start(context: Context, selected: Set<String>): Boolean {
        if (running || MonitorRuntime.active || CalibrationSession.busy) return false
        running = true; measurementEpochMs = System.currentTimeMillis()
        cancelled.set(false); result = emptyList(); errorDetail = null; statusKey = "capacity_running"
        val app = context.applicationContext
        DeviceHealth.acquire(app, "benchmark")
        Thread({
            // One 120 s budget covers all groups together, counted from thread start; checkRun
            // turns overrunning it into "timeout".
            val deadline = SystemClock.elapsedRealtime() + 120_000L
            try {
            try {
            // One single-model group per catalog entry, plus a combined group only if the
            // selection yields more than one model: three models with two selected gives four
            // groups.
            val groups = ModelCatalog.all.map { listOf(it) }.toMutableList()
            ModelCatalog.selected(selected).takeIf { it.size > 1 }?.let { groups.add(it) }
            val pcm = syntheticPcm(); val rows = ArrayList<CapacityResult>(); val measurements = JSONArray()
            fun guard() = checkRun(app, cancelled.get(), deadline)
            // A failed health read gives an empty sample instead of aborting the run.
            fun measure() = try { DeviceHealth.measureNow(app) } catch (_: Exception) { HealthSample() }
            // Sleeps in slices of 1 to 100 ms and guards each slice, so cancel or low memory is
            // noticed within about 100 ms even while idling between triggers.
            fun waitUntil(at: Long) { while (SystemClock.elapsedRealtime() < at) { guard(); Thread.sleep(((at - SystemClock.elapsedRealtime()).coerceAtMost(100L)).coerceAtLeast(1L)) } }
            guard()
            measure()
            for (group in groups) {
                guard(); currentModels = group.joinToString(" + ") { it.name }; val before = measure(); guard()
                val paths = ModelCatalog.paths(group)
                val durations = paths.associate { it.id to ArrayList<Double>() }
                // Peaks start from the pre-load reading and rise with DeviceHealth.latest after
                // every inference.
                var cpuMax = before.cpu; var memoryMax = before.appMemoryMb
                fun run(engine: AcousticEngine, path: AnalysisPath): Double {
                    guard()
                    // Each call gets a copy of the last path.window samples of the 160000-sample
                    // buffer, with the total sample count as the stream position.
                    return engine.inferPath(path, pcm.copyOfRange(pcm.size - path.window, pcm.size), pcm.size.toLong()).latencyMs
                        .also { guard(); DeviceHealth.latest.run { appMemoryMb?.let { memoryMax = maxOf(memoryMax ?: 0.0, it) }; cpu?.let { cpuMax = maxOf(cpuMax ?: 0.0, it) } } }
                }
                // beforeLoad runs guard before model loading; use closes the engine even when a
                // guard throws mid-group.
                AcousticEngine(app, group, beforeLoad = ::guard).use { engine ->
                    // Warm-up passes, paced to the slowest hop of the group
                    repeat(2) {
                        val hopStart = SystemClock.elapsedRealtime()
                        paths.forEach { run(engine, it) }
                        // Each warm-up pass runs every path once, then waits out the longest hop;
                        // these latencies are not recorded.
                        waitUntil(hopStart + paths.maxOf { it.hopMs }.toLong())
                    }
                    // Each path fires on its own hop schedule over the 12 s timed window
                    val triggers = paths.flatMap { path -> generateSequence(0.0) { it + path.hopMs }.takeWhile { it < 12_000.0 }.map { it to path } }
                        .sortedWith(compareBy<Pair<Double, AnalysisPath>> { it.first }.thenBy { it.second.window })
                    // Triggers fall at 0, hop, 2·hop… below 12000 ms, so a 500 ms hop gives 24
                    // runs; ties run the smaller window first. If a run overruns, waitUntil
                    // returns at once and the late triggers run back to back.
                    val timedStart = SystemClock.elapsedRealtime()
                    triggers.forEach { (at, path) -> waitUntil(timedStart + at.toLong()); durations.getValue(path.id).add(run(engine, path)) }
                    // Waits out the full 12 s so the after-reading covers the same span for every
                    // group.
                    waitUntil(timedStart + 12_000)
                }
                guard(); val after = measure(); guard()
                // Each path's latency divided by its hop, summed and scaled to ms of compute per
                // second: a 40 ms p95 on a 500 ms hop adds 80 ms, judged against the 1000 ms
                // cadence.
                val p95 = paths.sumOf { CapacityPolicy.p95(durations.getValue(it.id)) / it.hopMs } * 1_000.0
                val average = paths.sumOf { durations.getValue(it.id).average() / it.hopMs } * 1_000.0
                paths.forEach { path ->
                    val values = durations.getValue(path.id)
                    measurements.put(JSONObject().put("group_ids", JSONArray(group.map { it.id })).put("model_id", path.modelId)
                        .put("analysis_path", path.kind).put("window_samples", path.window).put("hop_samples", path.hop)
                        .put("runs", values.size).put("mean_ms", values.average()).put("p95_ms", CapacityPolicy.p95(values)))
                }
                // Charge change is before minus after in µAh divided by 1000, so it is mAh used;
                // temperature is after minus before; either is null if a reading is missing.
                rows.add(CapacityResult(
                    group.map { it.id }, p95, average, 1_000.0,
                    CapacityPolicy.suitable(p95, 1_000.0, after.thermal, after.lowMemory),
                    memoryMax, cpuMax,
                    before.chargeUah?.let { b -> after.chargeUah?.let { (b - it) / 1_000.0 } },
                    before.batteryCelsius?.let { b -> after.batteryCelsius?.let { it - b } },
                    durations.values.sumOf { it.size }
                )); result = rows.toList()
            }
            val modelHashes = JSONArray(ModelCatalog.all.map { JSONObject().put("id", it.id).put("sha256", ModelCatalog.hash(app, it)) })
            val json = JSONObject().put("schema", 3)
                .put("analysis_contract", CONTRACT).put("analysis_plan_version", "multi-window-v1")
                .put("path_measurements", measurements).put("time_utc", Instant.now().toString()).put("measurement_epoch_ms", measurementEpochMs)
                .put("timestamp", AndroidTime.json(AndroidTime.capture(app)))
                .put("firmware", Build.FINGERPRINT).put("device", Build.MANUFACTURER + " " + Build.MODEL).put("sdk", Build.VERSION.SDK_INT)
                .put("input", "deterministic_synthetic_pcm_16k_no_microphone").put("threads_per_model", 2)
                .put("execution", "serial_independent_path_deadlines")
                .put("paced_to_monitoring_cadence", true).put("warmup_runs_per_path", 2).put("timed_seconds", 12)
                .put("resource_stop_policy", "android_low_memory_only")
                .put("latency_summary", "sum_of_per_path_mean_or_p95_ms_divided_by_hop_ms_times_1000")
                .put("models", modelHashes)
                .put("results", JSONArray(rows.map {
                    JSONObject().put("model_ids", JSONArray(it.ids)).put("measured_runs", it.measuredRuns)
                        .put("p95_ms", it.p95Ms)
                        .put("mean_ms", it.meanMs).put("cadence_ms", it.cadenceMs)
                        .put("recommended_with_30_percent_headroom", it.suitable)
                        .put("sampled_peak_app_pss_mb", it.peakMemoryMb ?: JSONObject.NULL)
                        .put("sampled_peak_app_cpu_percent", it.peakCpu ?: JSONObject.NULL)
                        .put("whole_phone_charge_change_mah", it.batteryChange ?: JSONObject.NULL)
                        .put("battery_temperature_change_celsius", it.temperatureChange ?: JSONObject.NULL)
                }))
            // Written only after every group finishes, so a failed or cancelled run leaves the
            // previous file in place.
            File(app.noBackupFilesDir, "hardware-benchmark.json").writeText(json.toString(2))
            statusKey = "capacity_complete"
            } catch (error: Throwable) {
                // For OutOfMemoryError only the class name is kept, without building the longer
                // string with the health snapshot.
                errorDetail = if (error is OutOfMemoryError) "OutOfMemoryError"
                    else "${error.javaClass.simpleName}: ${error.message}; health=${DeviceHealth.latest}"
                statusKey = failureStatus(error)
            } } finally { running = false; DeviceHealth.release("benchmark") }
        }, "AvaBan-capacity").start()
        return true
    }

    @Synchronized
    fun restore(context: Context) {
        // Does nothing while a run is active or results are already held, so stored data never
        // overwrites newer results.
        if (running || result.isNotEmpty()) return
        runCatching {
            val file = File(context.noBackupFilesDir, "hardware-benchmark.json")
            // The inline runCatching lambda lets return leave restore directly; files over 64 KiB
            // are ignored.
            if (!file.isFile || file.length() > 64 * 1024) return
            val json = JSONObject(file.readText())
            if (json.optInt("schema") != 3 || json.optString("analysis_contract") != CONTRACT ||
                json.optString("firmware") != Build.FINGERPRINT) return
            val modelHashes = json.getJSONArray("models")
            // check and single throw into runCatching if the model set differs, an id is missing
            // or duplicated, or a hash changed, and the state stays untouched.
            check(modelHashes.length() == ModelCatalog.all.size)
            for (model in ModelCatalog.all) {
                val recorded = (0 until modelHashes.length()).map { modelHashes.getJSONObject(it) }
                    .single { it.getString("id") == model.id }.getString("sha256")
                check(recorded == ModelCatalog.hash(context, model))
            }
            val array = json.getJSONArray("results")
            val restored = (0 until array.length()).map {
                array.getJSONObject(it).let { item ->
                    val idsArray = item.getJSONArray("model_ids")
                    val ids = (0 until idsArray.length()).map(idsArray::getString)
                    // Called only for its side effects; if it throws for these ids, runCatching
                    // drops the whole restore.
                    ModelCatalog.selected(ids.toSet())
                    val p95 = item.getDouble("p95_ms"); val mean = item.getDouble("mean_ms")
                    val cadence = item.getDouble("cadence_ms")
                    val peakMemory = item.optionalDouble("sampled_peak_app_pss_mb")
                    val peakCpu = item.optionalDouble("sampled_peak_app_cpu_percent")
                    val charge = item.optionalDouble("whole_phone_charge_change_mah")
                    val temperature = item.optionalDouble("battery_temperature_change_celsius")
                    CapacityResult(ids, p95, mean, cadence, item.getBoolean("recommended_with_30_percent_headroom"),
                        peakMemory, peakCpu, charge, temperature, item.getInt("measured_runs"))
                }
            }
            // State is assigned only after every item parsed, so a malformed entry changes
            // nothing.
            measurementEpochMs = json.getLong("measurement_epoch_ms"); result = restored; statusKey = "capacity_complete"
        }
    }

    /**
     * isNull is also true for a missing key, so both absent and JSON null fields read as null.
     */
    private fun JSONObject.optionalDouble(key: String) =
        if (isNull(key)) null else getDouble(key)

    /**
     * Takes effect at the worker's next guard call, at most about 100 ms later while it is pacing.
     */
    fun cancel() { cancelled.set(true) }

    // Ten seconds of a quiet rising chirp at 16 kHz with a click at the start of every second
    fun syntheticPcm(): ShortArray = ShortArray(160_000) { i ->
        val t = i.toDouble()
        // The phase gives a frequency of 220 Hz plus 0.005625 Hz per sample, rising to 1120 Hz at
        // sample 160000; peak amplitude 0.12 + 0.2 stays well below full scale.
        val v = sin((220.0 * t / SAMPLE_RATE + 900.0 * t * t / 5.12e9) * 2.0 * PI) * .12 + if (i % SAMPLE_RATE == 0) .2 else 0.0
        (v * Short.MAX_VALUE).toInt().toShort()
    }

    /**
     * error() throws IllegalStateException whose message is exactly what failureStatus matches on.
     */
    internal fun checkRun(context: Context, isCancelled: Boolean, deadline: Long) {
        if (isCancelled) error("cancelled")
        if (SystemClock.elapsedRealtime() >= deadline) error("timeout")
        if (context.getSystemService(ActivityManager::class.java).run { ActivityManager.MemoryInfo().also { getMemoryInfo(it) } }.lowMemory) error("low_memory")
    }

    /**
     * Any other exception, including engine or JSON errors, falls through to "capacity_failed".
     */
    internal fun failureStatus(error: Throwable) = when {
        error is OutOfMemoryError || error.message == "low_memory" -> "capacity_resource_limit"
        error.message == "cancelled" -> "capacity_cancelled"
        error.message == "timeout" -> "capacity_timeout"
        else -> "capacity_failed"
    }
}

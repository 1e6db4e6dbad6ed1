/*
 * Runs a one-at-a-time microphone calibration. It records a background clip, then a reference clip
 * on the same input (optionally playing the reference sound through the app), and then scores
 * candidate boost and sensitivity settings for each selected model and, when enabled, for Batear,
 * publishing one Row per model. A caller claims the session with reserve(), runs the work with
 * execute() and releases it with finished(). Meanwhile cancel(), clear() and checkLimits() may act
 * from other threads through the shared cancelled flag and the volatile recorder, player and
 * engine handles. Observers read the volatile fields and watch revision, which is bumped on each
 * published change. A background clip stays usable for 600,000 ms, and only while the input
 * signature is unchanged.
 */
package com.galbeno.app.calibration

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.galbeno.app.core.AnalysisPlan
import com.galbeno.app.core.AudioSensitivity
import com.galbeno.app.core.BatearDetector
import com.galbeno.app.core.CalibrationPolicy
import com.galbeno.app.core.ModelControls
import com.galbeno.app.core.QuietSignalBoost
import com.galbeno.app.core.SAMPLE_RATE
import com.galbeno.app.data.AppSettings
import com.galbeno.app.health.HardwareBenchmark
import com.galbeno.app.ml.AcousticEngine
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.service.MonitorRuntime
import com.galbeno.app.ui.MicrophoneInputs
import com.galbeno.app.ui.UiFailure
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

object CalibrationSession {
    /**
     * One result per model id, including the actualGain, referenceScore and backgroundScore
     * values; passed means the reference clip was detected while the background clip was not.
     */
    data class Row(
        val id: String,
        val name: String,
        val controls: ModelControls,
        val referenceAccepted: Boolean,
        val backgroundAccepted: Boolean,
        val actualGain: Double,
        val referenceScore: Double,
        val backgroundScore: Double
    ) {
        val passed get() = referenceAccepted && !backgroundAccepted
    }

    /**
     * The audio and inference handles are kept here only while in use so cancel() can stop them
     * from another thread; capture() and execute() set them back to null when they finish.
     */
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var engine: AcousticEngine? = null
    @Volatile private var player: MediaPlayer? = null
    private val cancelled = AtomicBoolean(false)
    /**
     * Set by clear() while a run is in progress, so results are dropped when the run ends instead
     * of underneath the running code.
     */
    @Volatile private var discardOnFinish = false
    /**
     * Becomes the status when a cancelled run ends, for example "capacity_timeout" when
     * checkLimits() cancels.
     */
    @Volatile private var stopReason = "cal_cancelled"
    @Volatile var running = false; private set
    @Volatile var previewing = false
    @Volatile var progress = 0; private set
    @Volatile var status = "cal_ready"; private set
    @Volatile var rmsDb: Double? = null; private set
    @Volatile var background: ShortArray? = null; private set
    @Volatile private var reference: ShortArray? = null
    @Volatile var levels: CalibrationPolicy.Levels? = null; private set
    @Volatile var rows: List<Row> = emptyList(); private set
    @Volatile var referenceId = "helicopter"; private set
    /**
     * Incremented on every visible state change so observers can tell that something was updated.
     */
    @Volatile var revision = 0; private set
    @Volatile var inputName = ""; private set
    /**
     * Captured when the background is recorded; a later mismatch makes the background invalid and
     * aborts captures.
     */
    private var inputSignature = ""
    /**
     * Routed device id of the last capture, or -1 before any capture; the reference capture must
     * match the id from the background capture.
     */
    private var actualInputId = -1; private var capturedAt = 0L
    /**
     * Model selection and the Batear flag are captured together with the background; analyze()
     * expires the run if the app settings differ later.
     */
    private var modelIds = emptySet<String>()
    private var useBatear = false
    val busy get() = running || previewing

    /**
     * Throws IllegalStateException while busy. Picking a different reference clears every clip and
     * row, while picking the current one keeps them.
     */
    fun selectReference(id: String) {
        check(!busy)
        CalibrationReference.spec(id)
        if (referenceId != id) {
            clear()
            referenceId = id
        }
    }

    /**
     * Joins the devices sorted by id (id, type, and the address on API 28+ or the product name
     * otherwise) with the input preference settings, so any added, removed or re-preferred input
     * changes the string.
     */
    private fun currentInputSignature(context: Context): String {
        val devices = MicrophoneInputs.list(context)
        val app = AppSettings(context)
        val list = devices.sortedBy { it.id }
            .joinToString { "${it.id}:${it.type}:${if (Build.VERSION.SDK_INT >= 28) it.address else it.productName}" }
        val preference = listOf(app.hasPreferredInput, app.systemDefaultInput, app.preferredInput(devices)?.id)
        return list + ":" + preference.joinToString(":")
    }

    /**
     * The age must lie between 0 and 600,000 ms and the input signature must be unchanged;
     * capturedAt only matters once a background exists.
     */
    fun validBackground(context: Context): Boolean {
        val age = SystemClock.elapsedRealtime() - capturedAt
        return background != null && age in 0..600_000L &&
            currentInputSignature(context) == inputSignature
    }

    /**
     * Synchronized so two callers cannot both pass the busy check. Returns false while the monitor
     * or the hardware benchmark runs. Reference and analyze need a fresh background and otherwise
     * report cal_expired. A background action wipes all earlier results.
     */
    @Synchronized
    fun reserve(context: Context, action: String): Boolean {
        require(action in setOf("background", "reference", "analyze"))
        if (busy || MonitorRuntime.active || HardwareBenchmark.running) return false
        if (action != "background" && !validBackground(context)) {
            status = "cal_expired"; revision++; return false
        }
        // Resets the cancel flag so that a cancel from a previous run cannot abort this one.
        running = true; cancelled.set(false); discardOnFinish = false; progress = 0; rmsDb = null
        status = when (action) {
            "background" -> "cal_record_background"
            "reference" -> "cal_record_reference"
            else -> "cal_analyzing"
        }
        if (action == "background") { background = null; reference = null; levels = null; rows = emptyList() }
        revision++
        return true
    }

    /**
     * May be called from any thread. The player and engine are touched under the lock because
     * capture() and analyze() publish and release them under the same lock, so this never stops an
     * object that has already been released.
     */
    fun cancel(reason: String = "cal_cancelled") {
        stopReason = reason
        cancelled.set(true)
        if (running) status = "stopping"
        recorder?.let { runCatching { it.stop() } }
        synchronized(this) {
            player?.let { runCatching { it.stop() } }
            engine?.let { runCatching { it.cancel() } }
        }
    }

    @Synchronized
    fun startFailed() { running = false; status = "cal_failed"; revision++ }

    /**
     * Must follow every execute(). It releases the session and applies a clear() that was deferred
     * while the run was active.
     */
    @Synchronized
    fun finished() {
        running = false
        if (discardOnFinish) clear()
        revision++
    }

    /**
     * Cancels first; if a run is still active, wiping the data is deferred to the end of execute()
     * and to finished().
     */
    @Synchronized
    fun clear() {
        cancel()
        if (running) { discardOnFinish = true; return }
        background = null; reference = null; levels = null; rows = emptyList(); inputName = ""
        status = "cal_ready"; discardOnFinish = false; revision++
    }

    /**
     * The single checkpoint used throughout. Cancellation wins over the timeout, and each one
     * surfaces as a UiFailure whose key becomes the status.
     */
    private fun guard(deadline: Long) {
        if (cancelled.get()) throw UiFailure(stopReason)
        if (SystemClock.elapsedRealtime() > deadline) throw UiFailure("capacity_timeout")
    }

    /**
     * Does nothing when idle. Otherwise it turns a passed deadline into
     * cancel("capacity_timeout"), so the worker stops at its next guard.
     */
    fun checkLimits(deadline: Long) {
        if (!running) return
        try {
            guard(deadline)
        } catch (error: UiFailure) {
            cancel(error.key)
        }
    }

    /**
     * Expects a successful reserve() for the same action. Work is limited to 180,000 ms, and every
     * failure ends up in status instead of being thrown.
     */
    fun execute(context: Context, action: String, selfPlayback: Boolean, volume: Float, custom: Map<String, ModelControls>?) {
        val deadline = SystemClock.elapsedRealtime() + 180_000L
        try {
            guard(deadline)
            when (action) {
                "background" -> {
                    // Snapshots the input and the model settings at background time; later steps
                    // compare against these values.
                    inputSignature = currentInputSignature(context)
                    val app = AppSettings(context)
                    modelIds = app.selectedModels
                    useBatear = app.batearEnabled
                    val pcm = capture(context, false, volume, deadline, true)
                    guard(deadline)
                    background = pcm
                    // capturedAt and the background are set only after the post-capture guard, so
                    // a cancelled capture leaves no usable background.
                    capturedAt = SystemClock.elapsedRealtime()
                    status = "cal_background_ready"
                }
                "reference" -> {
                    if (!validBackground(context)) throw UiFailure("cal_expired")
                    // Old results are cleared before recording so a failed reference cannot leave
                    // rows from an earlier reference.
                    reference = null; rows = emptyList(); levels = null
                    val pcm = capture(context, selfPlayback, volume, deadline, false)
                    guard(deadline)
                    reference = pcm
                    analyze(context, null, deadline)
                }
                "analyze" -> analyze(context, requireNotNull(custom), deadline)
                else -> throw UiFailure("cal_failed")
            }
        } catch (cause: Throwable) {
            // A cancelled run reports stopReason whatever exception the stop caused inside the
            // recorder or engine.
            status = if (cancelled.get()) stopReason else (cause as? UiFailure)?.key ?: "cal_failed"
            if (cause !is UiFailure) Log.e("AvaBan", "Calibration failed", cause)
            rows = emptyList(); reference = null; levels = null
            // A failed reference or analysis keeps the background so the user can retry without
            // recording it again.
            if (action == "background") background = null
        } finally {
            rmsDb = null
            // Clears the handles under the same lock as cancel() and applies a clear() that
            // arrived mid-run.
            synchronized(this) {
                engine = null; recorder = null; player = null
                if (discardOnFinish) { background = null; reference = null; levels = null; rows = emptyList(); inputName = "" }
            }
        }
    }

    /**
     * Records exactly CalibrationPolicy.SAMPLES mono 16-bit samples at SAMPLE_RATE, using the
     * UNPROCESSED source when the device reports support for it.
     */
    private fun capture(
        context: Context,
        playReference: Boolean,
        gain: Float,
        deadline: Long,
        captureBaseline: Boolean
    ): ShortArray {
        val audioManager = context.getSystemService(AudioManager::class.java)
        val app = AppSettings(context)
        val preferred = app.preferredInput(MicrophoneInputs.list(context))
        // A remembered input that has disappeared fails instead of silently recording from another
        // microphone.
        if (app.hasPreferredInput && preferred == null) throw UiFailure("microphone_missing")
        val source = if (audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true")
            MediaRecorder.AudioSource.UNPROCESSED else MediaRecorder.AudioSource.MIC
        val minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minSize <= 0) throw UiFailure("audio_format_error")
        val local = AudioRecord.Builder().setAudioSource(source)
            .setAudioFormat(AudioFormat.Builder().setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(max(minSize * 4, SAMPLE_RATE * 2)).build()
        recorder = local
        var localPlayer: MediaPlayer? = null
        val pcm = ShortArray(CalibrationPolicy.SAMPLES)
        try {
            if (local.state != AudioRecord.STATE_INITIALIZED) throw UiFailure("mic_init_error")
            if (!local.setPreferredDevice(preferred)) throw UiFailure("microphone_route_failed")
            if (playReference) localPlayer = CalibrationReference.player(context, CalibrationReference.spec(referenceId), gain)
            guard(deadline)
            local.startRecording()
            if (local.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw UiFailure("mic_start_error")
            val routed = local.routedDevice ?: throw UiFailure("microphone_route_failed")
            if (preferred != null && preferred.id != routed.id) throw UiFailure("microphone_route_failed")
            // The reference must be recorded on the same input as the background.
            if (!captureBaseline && routed.id != actualInputId) throw UiFailure("cal_expired")
            actualInputId = routed.id
            inputName = routed.productName.toString()
            // The guard runs inside the lock, so a cancel either lands first and aborts here, or
            // lands after and finds the player to stop.
            synchronized(this) { guard(deadline); player = localPlayer; localPlayer?.start() }
            val chunk = ShortArray(1_600)
            var offset = 0
            // Samples dropped at the start while the input settles.
            var toDiscard = 32_000
            // This limit is fixed at loop start and never extended, so the whole loop, including
            // the discarded lead-in, must finish within 20,000 ms or guard throws
            // capacity_timeout.
            val noDataUntil = SystemClock.elapsedRealtime() + 20_000L
            while (offset < pcm.size) {
                guard(minOf(deadline, noDataUntil))
                // Input changes are checked on every iteration, so unplugging or re-routing the
                // microphone mid-clip aborts the capture.
                if (currentInputSignature(context) != inputSignature) throw UiFailure("microphone_route_changed")
                if (local.routedDevice?.id != actualInputId) throw UiFailure("microphone_route_changed")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    local.activeRecordingConfiguration?.isClientSilenced == true) {
                    throw UiFailure("mic_silenced_clip")
                }
                // A non-blocking read lets cancellation and route checks run even when no data
                // arrives; a read of 0 sleeps 10 ms and polls again.
                val read = local.read(chunk, 0, chunk.size, AudioRecord.READ_NON_BLOCKING)
                if (read < 0) throw UiFailure("cal_failed")
                if (read == 0) { Thread.sleep(10); continue }
                // With 1,600-sample reads, the first 20 full reads are discarded entirely. If a
                // read of 1,000 arrives with 500 still to discard, samples 500 through 999 are
                // copied.
                val skip = minOf(toDiscard, read); toDiscard -= skip
                // Also capped by the remaining space, so the final read never overflows pcm.
                val take = minOf(read - skip, pcm.size - offset)
                chunk.copyInto(pcm, offset, skip, skip + take)
                offset += take
                // The level covers the whole read, discarded samples included; a non-finite value
                // is published as null.
                rmsDb = AudioSensitivity.rmsDb(chunk.copyOf(read)).takeIf { it.isFinite() }
                // Example: with half the samples filled, progress is 50.
                progress = offset * 100 / pcm.size
            }
        } finally {
            synchronized(this) {
                player = null
                runCatching { localPlayer?.stop() }
                runCatching { localPlayer?.release() }
            }
            runCatching { local.stop() }
            local.release()
            recorder = null; rmsDb = null
        }
        return pcm
    }

    /**
     * Requires both clips. Fails with cal_bad_signal when the levels are unusable, and with
     * cal_expired when the model settings or the input changed after the background was recorded.
     */
    private fun analyze(
        context: Context,
        customControls: Map<String, ModelControls>?,
        deadline: Long
    ) {
        status = "cal_analyzing"; progress = 0
        val background = requireNotNull(background); val reference = requireNotNull(reference)
        val observed = CalibrationPolicy.levels(background, reference).also { levels = it }
        if (!observed.usable) throw UiFailure("cal_bad_signal")
        val app = AppSettings(context)
        val target = CalibrationReference.spec(referenceId).target
        if (app.selectedModels != modelIds || app.batearEnabled != useBatear || !validBackground(context))
            throw UiFailure("cal_expired")
        val results = mutableListOf<Row>()
        val models = ModelCatalog.selected(modelIds)
        // References without a target label produce level-only rows.
        if (target == null) {
            // Without a target label only the input level is calibrated.
            status = "cal_level_analyzing"
            // Its gain becomes the default boost for every model unless custom controls give one.
            val targetGain = QuietSignalBoost.prepare(reference, Double.MAX_VALUE).gain
            val controls = models.associate { it.id to app.modelControls(it.id) }.toMutableMap()
            if (useBatear) controls["batear"] = ModelControls(app.batearSensitivity, app.batearBoost)
            val levelRows = controls.map { (id, current) ->
                guard(deadline)
                val boost = customControls?.get(id)?.boost ?: targetGain
                // Ids with no matching catalog model, which is the "batear" entry, are named
                // Batear.
                Row(id, models.firstOrNull { it.id == id }?.name ?: "Batear",
                    ModelControls(current.sensitivity, boost, "calibration"),
                    true, false, QuietSignalBoost.prepare(reference, boost).gain, 0.0, 0.0)
            }
            rows = levelRows; guard(deadline); progress = 100; status = "cal_complete"
            return
        }
        models.forEachIndexed { modelOffset, model ->
            guard(deadline)
            val current = customControls?.get(model.id) ?: app.modelControls(model.id)
            // Example: a current boost of 4.0 gives [1, 4, 16], and 8.0 gives [1, 4, 8, 16].
            // Custom controls test only their own boost.
            val candidates = if (customControls == null)
                listOf(1.0, 4.0, 16.0, current.boost).distinct().sorted() else listOf(current.boost)
            val modelCandidates = mutableListOf<Row>()
            // One engine per model; its callback runs guard so long inference can be cancelled or
            // time out.
            val worker = AcousticEngine(context, listOf(model), null, true) { guard(deadline) }
            // Published under the lock so cancel() can reach the engine; it is closed and
            // unpublished in the finally block.
            synchronized(this) { engine = worker }
            try {
                candidates.forEach { boost ->
                    val plan = AnalysisPlan.forModel(model.id)
                    fun infer(pcm: ShortArray) = plan.flatMap { path ->
                        CalibrationPolicy.ends(path).map { end ->
                            guard(deadline)
                            worker.inferPath(path, pcm.copyOfRange(end - path.window, end), end.toLong(),
                                observed.inputSensitivity, boost, current.sensitivity, "calibration")
                        }
                    }
                    val backgroundPredictions = infer(background)
                    val referencePredictions = infer(reference)
                    // Without custom controls the policy may return null; the current sensitivity
                    // is then used and the reference is treated as not accepted.
                    val recommendation = if (customControls != null) current.sensitivity else CalibrationPolicy.suggestedSensitivity(
                        backgroundPredictions, referencePredictions, target)
                    val effective = recommendation ?: current.sensitivity
                    modelCandidates += Row(model.id, model.name,
                        ModelControls(effective, boost, "calibration"),
                        recommendation != null && CalibrationPolicy.acceptsReference(
                            referencePredictions, effective, target),
                        CalibrationPolicy.acceptsBackground(backgroundPredictions, effective),
                        referencePredictions.maxOf { it.inputGain },
                        CalibrationPolicy.targetStrength(referencePredictions, target),
                        backgroundPredictions.maxOf { CalibrationPolicy.normalizedThreat(it) })
                }
            } finally {
                synchronized(this) { worker.close(); engine = null }
            }
            // Prefer a passing candidate, otherwise keep the current boost.
            results += modelCandidates.firstOrNull { it.passed }
                ?: modelCandidates.first { it.controls.boost == current.boost }
            // Batear counts as one extra step; for example, with two models plus Batear, the first
            // model brings progress to 33.
            progress = (modelOffset + 1) * 100 / (models.size + if (useBatear) 1 else 0)
        }
        if (useBatear) {
            val current = customControls?.get("batear") ?: ModelControls(app.batearSensitivity, app.batearBoost)
            // Without custom controls this is up to 4 boosts times 7 sensitivities, 28 runs per clip,
            // ordered by boost and then by sensitivity.
            val candidates = if (customControls != null) listOf(current) else listOf(1.0, 4.0, 16.0, current.boost).distinct().sorted()
                .flatMap { boost ->
                    listOf(25.0, 50.0, 100.0, 200.0, 400.0, 800.0, current.sensitivity).distinct().sorted()
                        .map { ModelControls(it, boost) }
                }
            // A fresh detector for each clip and setting, so no state carries over between runs;
            // the callback only records that a match happened, and a missing last frame reports a
            // gain of 1.0.
            fun detect(pcm: ShortArray, controls: ModelControls): Pair<Boolean, Double> {
                guard(deadline)
                val detector = BatearDetector()
                var match = false
                detector.accept(pcm, pcm.size.toLong(), true, controls.sensitivity, controls.boost) { match = true; true }
                return match to (detector.lastFrame?.inputGain ?: 1.0)
            }
            val batearRows = candidates.map { controls ->
                val (backgroundPositive, backgroundGain) = detect(background, controls)
                val (referencePositive, referenceGain) = detect(reference, controls)
                Row("batear", "Batear", controls, referencePositive, backgroundPositive,
                    referenceGain, 0.0, 0.0)
            }
            // The first passing pair has the lowest boost and then the lowest sensitivity. The
            // current pair is always among the candidates, so the fallback always exists.
            results += batearRows.firstOrNull { it.passed } ?: batearRows.first {
                it.controls.sensitivity == current.sensitivity && it.controls.boost == current.boost
            }
        }
        // A final check so a cancelled or timed-out run never publishes rows.
        guard(deadline)
        rows = results; progress = 100; status = "cal_complete"
    }
}

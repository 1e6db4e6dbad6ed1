/*
 * Runs one monitoring session: a capture thread reads 16-bit mono PCM into a ClipCollector and
 * passes copies through a bounded queue to the session thread, which runs level, keyword, Batear
 * and sensitive-onset detectors and feeds an AnalysisScheduler. A single-thread acoustic worker
 * interleaves model inference on scheduled windows with step-wise re-analysis of queued sensitive
 * clips. Detections from either thread enter the synchronized trigger, and clips are checkpointed
 * and saved in submission order on a single io writer thread. All loops poll the shared running
 * flag, and finishAll tears everything down in a fixed order once the session thread leaves its
 * loop.
 */
package com.galbeno.app.service

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import com.galbeno.app.core.AnalysisScheduler
import com.galbeno.app.core.AudioLevelSnapshot
import com.galbeno.app.core.AudioLevelWindow
import com.galbeno.app.core.AudioSensitivity
import com.galbeno.app.core.BatearDetector
import com.galbeno.app.core.ClipCollector
import com.galbeno.app.core.CompletedClip
import com.galbeno.app.core.Detection
import com.galbeno.app.core.EventContext
import com.galbeno.app.core.EventLabel
import com.galbeno.app.core.ModelEvidence
import com.galbeno.app.core.ModelPolicy
import com.galbeno.app.core.PcmRing
import com.galbeno.app.core.ProtectionPolicy
import com.galbeno.app.core.RecordedTime
import com.galbeno.app.core.SAMPLE_RATE
import com.galbeno.app.core.SensitiveAcceptancePolicy
import com.galbeno.app.core.SensitiveClipAnalysis
import com.galbeno.app.core.SensitiveDetector
import com.galbeno.app.core.SensitiveEvent
import com.galbeno.app.core.SensitiveIgnorePolicy
import com.galbeno.app.core.SensitiveOverlapLedger
import com.galbeno.app.core.mergeModelEvidence
import com.galbeno.app.data.AndroidTime
import com.galbeno.app.data.AppSettings
import com.galbeno.app.data.EventStore
import com.galbeno.app.environment.PhoneEnvironment
import com.galbeno.app.health.DeviceHealth
import com.galbeno.app.location.LocationTracker
import com.galbeno.app.ml.AcousticEngine
import com.galbeno.app.ml.InferenceMetrics
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.ml.ModelInstaller
import com.galbeno.app.ml.ModelResourceMetrics
import com.galbeno.app.ml.PersianKeywordSpotter
import com.galbeno.app.ui.AppLanguage
import com.galbeno.app.ui.MicrophoneInputs
import com.galbeno.app.ui.SoundLabels
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Callbacks run on whichever thread produces the message: session, capture, acoustic worker, io
 * writer, or the main executor for silencing changes.
 */
class MonitoringSession(
    private val context: Context, private val location: LocationTracker,
    private val onStatus: (String) -> Unit, private val onSaved: (String) -> Unit,
    private val onError: (String) -> Unit, private val onFinished: () -> Unit,
    initialModels: Set<String> = AppSettings(context).selectedModels,
    private val onModelReduced: () -> Unit = {},
    private val onProtectionPause: () -> Unit = {},
) : MonitoringControl {
    // running is the one stop flag every loop polls; failed lets only the first error reach
    // onError.
    private val running = AtomicBoolean(true); private val failed = AtomicBoolean(false)
    // A capture thread that gets 40 chunks ahead of the session thread reports processing_overload
    // rather than blocking.
    private val queue = ArrayBlockingQueue<Chunk>(40); private val collector = ClipCollector()
    // At most two sensitive clips wait for model analysis; saveAsync finishes any further clip as
    // queue_full.
    private val sensitiveDetector = SensitiveDetector(); private val batearDetector = BatearDetector(); private val sensitiveQueue = ArrayBlockingQueue<SensitiveClipAnalysis>(2)
    // The sensitive clip the acoustic worker is currently stepping through; finishAll reads it
    // only after the worker has terminated.
    @Volatile private var sensitiveJob: SensitiveClipAnalysis? = null
    private val sensitiveLedger = SensitiveOverlapLedger()
    // One writer thread with a 16-slot queue keeps saves, checkpoints and evidence updates in
    // submission order; a full queue surfaces as storage_queue_full.
    private val io = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue(16)) { Thread(it, "AvaBan-file-writer") }
    // timeAtStart is assigned by capture just before recording starts, and trigger converts sample
    // indices to times through it.
    private val store = EventStore(context); private val settings = AppSettings(context); private val environment = PhoneEnvironment(context); private lateinit var timeAtStart: RecordedTime
    // The detection fields are touched only by the session thread; stopReason is read by finishAll
    // to close pending clips.
    private var detectionRmsDb = -90.0; private var detectionSensitivity = 100.0; @Volatile private var stopReason = "user_stop"
    // Keyed by label and anchor sample, in insertion order, capped at 64 entries by trigger;
    // guarded by this object's monitor.
    private val recent = LinkedHashMap<Pair<EventLabel, Long>, Recent>()
    // Cumulative Batear processing time, divided by processed frames for the per-frame average.
    private var batearNanos = 0L
    // Thrown only to unwind preparation when the session stops or protection pauses it.
    private class PreparationStopped : Exception()
    // evidence is mutable so confirmEvidence can widen it in place after the event was accepted.
    private data class Recent(val id: String, val anchor: Long, var evidence: List<ModelEvidence>)
    // The volatile handles let stop, running on another thread, reach the recorder, scheduler and
    // engine.
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var analysis: AnalysisScheduler? = null
    @Volatile private var activeEngine: AcousticEngine? = null
    @Volatile private var reductionRequested = false
    // Written by the recording callback on the main executor and read by the capture loop.
    @Volatile private var silenced = false
    private var captureThread: Thread? = null
    private fun t(key: String, vararg args: Any) = AppLanguage.text(context, key, *args)
    // The acoustic worker compares this set against its active ids on every pass and rebuilds the
    // engine when they differ.
    @Volatile private var requestedModels = initialModels.toSet()
    // The worker picks up the single lightest model on its next pass; onModelReduced fires once,
    // after that set is actually active.
    override fun reduceModel() {
        requestedModels = setOf(ModelCatalog.lightest.id)
        reductionRequested = true
    }
    // Returns at once; preparation, analysis and cleanup all happen on the new thread.
    override fun start() { Thread(::runSession, "AvaBan-inference").start() }
    // Safe to call repeatedly from any thread; the reason is written before running is cleared, so
    // the pending-clip flush in finishAll sees it.
    override fun stop(reason: String) { stopReason = reason; running.set(false); analysis?.close(); activeEngine?.cancel(); runCatching { recorder?.stop() } }
    // Every call stops the session with reason error, even when onError was already sent by an
    // earlier failure.
    private fun fail(message: String) { if (failed.compareAndSet(false, true)) onError(message); stop("error") }
    // Called between slow preparation steps and passed into the model installer; when both
    // protection settings are on and the latest health reading fails ProtectionPolicy, it
    // notifies, stops with protection_cooldown and unwinds.
    private fun preparationGuard() {
        if (!running.get()) throw PreparationStopped()
        if (settings.protectHardware && settings.protectMonitoring) {
            val health = DeviceHealth.latest
            val reading = ProtectionPolicy.Reading(health.elapsedMs, health.thermal, health.batteryCelsius)
            if (!ProtectionPolicy.safeToStart(SystemClock.elapsedRealtime(), reading)) {
                onProtectionPause()
                stop("protection_cooldown")
                throw PreparationStopped()
            }
        }
    }
    // Any throwable is kept and reported only if the session was still running, so errors caused
    // by stop stay silent; finishAll runs on every exit.
    private fun runSession() {
        val acousticWorker = Executors.newSingleThreadExecutor(); var engine: AcousticEngine? = null; var keyword: PersianKeywordSpotter? = null
        var sessionFailure: Throwable? = null
        try {
            DeviceHealth.acquire(context, "monitoring")
            // Storage capacity and recovery of earlier pending events happen before status or
            // models are shown.
            store.ensureCapacity()
            store.recoverPending()
            onStatus(t("preparing"))
            preparationGuard()
            // The keyword spotter and its model exist only in microphone debug mode; the guard
            // runs again after the possibly long install.
            if (settings.microphoneDebug) { val modelDir = ModelInstaller.preparePersianModel(context, onStatus, ::preparationGuard); preparationGuard(); keyword = PersianKeywordSpotter(modelDir) }
            preparationGuard()
            val specs = ModelCatalog.selected(requestedModels)
            engine = AcousticEngine(context, specs, ModelResourceMetrics.probe, true) { onStatus(t("monitoring")) }
            activeEngine = engine
            ModelResourceMetrics.activate(specs.map { it.id })
            InferenceMetrics.reset(specs.map { it.id })
            // A stop during engine load returns through finishAll here, so the trailing cleanup
            // call is not reached a second time.
            if (!running.get()) return finishAll(acousticWorker, { engine }, keyword)
            MonitorRuntime.recorded = store.count()
            // The session thread appends audio to this scheduler, and the acoustic worker takes
            // analysis items from it.
            val latestAnalysis = AnalysisScheduler(ModelCatalog.paths(specs), onSkipped = InferenceMetrics::skipped)
            analysis = latestAnalysis
            // Holds the newest 15,600 samples for the level gate used by the keyword spotter.
            val rmsRing = PcmRing(15_600)
            val policy = ModelPolicy()
            // Each pass rebuilds the engine if models changed, advances the current sensitive job
            // by one step, then runs at most one scheduled window.
            acousticWorker.execute {
                var activeIds = specs.map { it.id }.toSet(); var reductionAnnounced = false
                try { while (running.get()) {
                val desired = requestedModels
                // The old engine is closed before the new one is built, so only one model set is
                // loaded; activeEngine stays null in between so stop cannot cancel a closed
                // engine.
                if (desired != activeIds) {
                    engine?.close()
                    engine = null
                    activeEngine = null
                    ModelResourceMetrics.deactivate()
                    if (!running.get()) break
                    val selected = ModelCatalog.selected(desired)
                    engine = AcousticEngine(context, selected, ModelResourceMetrics.probe, true) { onStatus(t("monitoring")) }
                    activeEngine = engine
                    if (!running.get()) break
                    // The scheduler switches paths only once the new engine exists, and the policy
                    // is reset so evidence from old models is not mixed in.
                    latestAnalysis.replace(ModelCatalog.paths(selected))
                    policy.modelsChanged()
                    InferenceMetrics.modelsChanged(selected.map { it.id })
                    ModelResourceMetrics.activate(selected.map { it.id })
                    // The requested set is stored, not the catalog's selection, so the next
                    // comparison does not loop.
                    activeIds = desired
                }
                if (reductionRequested && activeIds == setOf(ModelCatalog.lightest.id) && !reductionAnnounced) { reductionAnnounced = true; onModelReduced() }
                // A new sensitive job is taken only after the previous one has finished.
                if (sensitiveJob == null) sensitiveJob = sensitiveQueue.poll()
                // Each pass calls step once with the active ids; a non-null step result counts as
                // a sensitive run, and a finished job goes through finishSensitive.
                sensitiveJob?.takeIf { running.get() }?.let { job ->
                    if (job.step(activeIds) { path, input, sensitivity, gain -> requireNotNull(engine).inferPath(path, input.pcm, input.end, sensitivity, gain, controlsSource = "sensitive_event") } != null) InferenceMetrics.sensitiveRun()
                    if (job.done) { finishSensitive(job.snapshot()); sensitiveJob = null }
                }
                // Counts the job in progress as well as those still queued.
                InferenceMetrics.sensitiveQueue(sensitiveQueue.size + if (sensitiveJob != null) 1 else 0)
                if (!running.get()) break
                // An empty take loops back, so model changes and sensitive jobs keep progressing
                // without new windows.
                val item = latestAnalysis.take() ?: continue
                    if (!running.get()) break
                    // Settings are read per item, so sensitivity and per-model controls apply
                    // without a restart.
                    val sensitivity = settings.sensitivity
                    val control = settings.modelControls(item.path.modelId)
                    val inference = requireNotNull(engine).inferPath(item.path, item.pcm, item.end, sensitivity, control.boost, control.sensitivity, control.source)
                    // Latency is how far capture has moved past this window, in ms: 8,000 samples
                    // behind at a rate of 16,000 gives 500 ms.
                    InferenceMetrics.record(inference, (collector.endSample() - item.end) * 1000.0 / SAMPLE_RATE)
                    // A detection refused by trigger is reported back so the policy can take it
                    // into account.
                    policy.evaluate(listOf(inference), item.path.hop, ::confirmEvidence).forEach {
                        if (!trigger(it, sensitivity, AudioSensitivity.rmsDb(item.pcm))) policy.rejected(it)
                    } }
                } catch (e: Throwable) { if (running.get()) fail(t("monitor_error", AppLanguage.errorDetail(context, e))) }
            }
            environment.start()
            val microphone = Thread(::capture, "AvaBan-microphone")
            microphone.start()
            captureThread = microphone
            // The 200 ms poll lets a cleared flag end the loop even when no audio arrives.
            while (running.get()) {
                val chunk = queue.poll(200L, TimeUnit.MILLISECONDS) ?: continue
                if (!running.get()) break
                rmsRing.append(chunk.pcm)
                detectionSensitivity = settings.sensitivity
                // The level uses up to the last 15,600 samples, or the whole ring early in the
                // session.
                detectionRmsDb = AudioSensitivity.rmsDb(rmsRing.tail(minOf(rmsRing.endSample, 15_600L).toInt()))
                val eligible = AudioSensitivity.accepts(detectionRmsDb, detectionSensitivity)
                if (settings.microphoneDebug && keyword != null) {
                    keyword.accept(chunk.pcm, chunk.endSample, eligible)?.let { trigger(it, detectionSensitivity, detectionRmsDb) }
                }
                processBatear(chunk.pcm, chunk.endSample, chunk.silenced)
                // The detector is fed every chunk, with detection disabled while sensitive events
                // are off or the chunk was captured silenced.
                sensitiveDetector.accept(chunk.pcm, chunk.endSample, settings.sensitiveEvents && !chunk.silenced,
                    settings.sensitiveSensitivity, settings.sensitiveBoost).forEach { cue ->
                    val detection = Detection(EventLabel.SENSITIVE, null, cue.sample, "acoustic_sensitive_v1",
                        "relative_audio_onsets_v2", "audio_change_frame_end", sensitive = SensitiveEvent(cue))
                    // A cue whose event the collector refuses is handed back to the detector.
                    if (!trigger(detection, cue.sensitivity, cue.rmsDb)) sensitiveDetector.rejected(cue.sample)
                }
                // Audio reaches the model scheduler only after the cheap detectors have seen it.
                latestAnalysis.append(chunk.pcm)
                InferenceMetrics.queue(queue.size, latestAnalysis.pending())
                MonitorRuntime.pending = collector.pendingCount()
            }
        } catch (e: Throwable) {
            sessionFailure = e
        }
        // finishAll runs even if reporting the failure itself throws.
        try { if (running.get()) sessionFailure?.let { fail(t("monitor_error", AppLanguage.errorDetail(context, it))) } } finally { finishAll(acousticWorker, { engine }, keyword) }
    }
    // engine is a lambda because the worker may have replaced the engine; it is read only after
    // the worker has terminated.
    private fun finishAll(acousticWorker: ExecutorService, engine: () -> AcousticEngine?, keyword: PersianKeywordSpotter?) {
        // A failure saving one clip is reported but does not stop the remaining clips from being
        // finalized.
        fun finalizeClip(action: () -> Unit) {
            runCatching(action).onFailure { fail(t("event_save_error", AppLanguage.errorDetail(context, it))) }
        }
        // Capture is joined and the worker drained with no time limit before any clip is flushed,
        // so no producer adds clips during the flush.
        running.set(false); MonitorRuntime.batear = null; analysis?.close(); engine()?.cancel(); runCatching { recorder?.stop() }; captureThread?.join(); acousticWorker.shutdown(); while (!acousticWorker.awaitTermination(1, TimeUnit.SECONDS)) Unit; environment.close()
        // Clips still being collected are cut off with the stop reason and saved.
        collector.finishPending(stopReason).forEach { clip -> finalizeClip { saveAsync(clip) } }
        // An interrupted sensitive job is marked model_error only if the job and the session both
        // failed; otherwise it is marked stopped.
        sensitiveJob?.let { job -> finalizeClip { finishSensitive(job.snapshot(if (job.failed && failed.get()) "model_error" else "stopped")) } }; sensitiveJob = null
        while (true) {
            val job = sensitiveQueue.poll() ?: break
            finalizeClip { finishSensitive(job.snapshot("stopped")) }
        }
        InferenceMetrics.sensitiveQueue(0)
        MonitorRuntime.pending = 0
        // Models are closed only after the worker can no longer use them.
        runCatching { keyword?.close() }
        runCatching { engine()?.close() }
        activeEngine = null
        ModelResourceMetrics.deactivate()
        // The writer is drained before health is released and onFinished runs, so every queued
        // save has completed by then.
        io.shutdown(); while (!io.awaitTermination(1, TimeUnit.SECONDS)) Unit; DeviceHealth.release("monitoring"); onFinished()
    }
    // The candidate callback checks running and the setting again, because either may change while
    // the detector is working.
    internal fun processBatear(pcm: ShortArray, end: Long, silenced: Boolean) {
        val started = SystemClock.elapsedRealtimeNanos()
        val enabled = running.get() && settings.batearEnabled && !silenced
        val frames = batearDetector.accept(pcm, end, enabled, settings.batearSensitivity, settings.batearBoost) { candidate ->
            running.get() && settings.batearEnabled &&
                trigger(candidate.detection(), settings.sensitivity, candidate.rawRmsDb)
        }
        // A disabled detector clears the published stats instead of leaving stale numbers.
        if (!enabled) {
            MonitorRuntime.batear = null
            return
        }
        if (frames > 0) {
            val elapsed = SystemClock.elapsedRealtimeNanos() - started
            batearNanos += elapsed
            // The average is total time over frames processed: 50 ms across 500 frames gives 0.1
            // ms per frame.
            MonitorRuntime.batear = MonitorRuntime.BatearStats(
                batearDetector.framesProcessed,
                elapsed / 1_000_000.0,
                batearNanos / 1_000_000.0 / batearDetector.framesProcessed,
                SystemClock.elapsedRealtime(),
                batearDetector.lastFrame,
            )
        }
    }
    // Called from both the audio loop and the analysis worker, so collector and
    // recent-evidence updates are serialized.
    @Synchronized private fun trigger(detection: Detection, sensitivity: Double, rms: Double): Boolean {
        // Human detections are kept only in microphone debug mode.
        if (detection.label == EventLabel.HUMAN && !settings.microphoneDebug) return false
        // Batear detections are dropped after a stop or once the setting is turned off.
        if (detection.batear != null && (!running.get() || !settings.batearEnabled)) return false
        val timestamp = timeAtStart.atSample(detection.sample)
        // Nanoseconds since boot become ms and are used as the lookup time for location and
        // environment.
        val eventElapsed = requireNotNull(timestamp.elapsedRealtimeNanos) / 1_000_000
        val (fix, state) = location.snapshotAt(eventElapsed)
        val id = UUID.randomUUID().toString()
        val eventContext = EventContext(id, detection, timestamp.epochMs, eventElapsed, fix, state, sensitivity, rms,
            MonitorRuntime.actualInput, timestamp, environment.snapshotAt(requireNotNull(timestamp.elapsedRealtimeNanos)))
        // The collector decides acceptance and may complete a clip at once.
        val result = collector.trigger(eventContext)
        if (!result.accepted) {
            // The rejection code is mapped to a readable reason, and any unknown code is reported
            // as a timing problem.
            MonitorRuntime.rejectedEvents++
            val reason = when (result.rejection) {
                "capture_capacity" -> t("reason_capacity"); "audio_history_expired" -> t("reason_history"); else -> t("reason_timing")
            }
            onStatus(t("event_rejected", reason)); return false
        }
        // Only model-backed detections are remembered, so later model confirmations can merge into
        // them.
        if (detection.modelEvidence.isNotEmpty()) {
            val key = detection.label to detection.sample
            // When the map exceeds 64 entries, the oldest insertions are evicted first.
            recent[key] = Recent(id, detection.sample, detection.modelEvidence); while (recent.size > 64) recent.remove(recent.keys.first())
        }
        MonitorRuntime.lastEvent = detection.label.fa
        result.completed?.let(::saveAsync)
        MonitorRuntime.pending = collector.pendingCount()
        // Only this event's snapshot is checkpointed, not the other pending clips.
        checkpoint(collector.snapshots().filter { it.context.id == eventContext.id })
        return true
    }
    // Uses the merged evidence only if the entry still belongs to the same event id; a later event
    // at the same label and sample leaves the clip unchanged.
    @Synchronized private fun withRecentEvidence(clip: CompletedClip) =
        recent[clip.context.detection.label to clip.context.detection.sample]?.takeIf { it.id == clip.context.id }?.let { clip.copy(context = clip.context.copy(detection = clip.context.detection.copy(modelEvidence = it.evidence))) } ?: clip
    // A merge that adds no evidence writes nothing; otherwise memory is updated first and the
    // stored event is updated on the writer thread.
    @Synchronized private fun confirmEvidence(anchor: Long, label: EventLabel, evidence: List<ModelEvidence>) {
        val current = recent[label to anchor] ?: return
        val merged = mergeModelEvidence(current.evidence, evidence)
        if (merged.size == current.evidence.size) return
        current.evidence = merged
        try { io.execute { runCatching { store.addModelEvidence(current.id, merged) }.onFailure { fail(t("event_save_error", AppLanguage.errorDetail(context, it))) } } } catch (_: RejectedExecutionException) { fail(t("storage_queue_full")) }
    }
    // The clip is checkpointed first so it survives until commit; sensitive clips are analysed
    // with the currently requested models before acceptance.
    private fun saveAsync(clip: CompletedClip) {
        checkpoint(listOf(clip))
        if (clip.context.detection.sensitive == null) return commitAsync(clip)
        if (!running.get()) return finishSensitive(clip, "stopped")
        val job = SensitiveClipAnalysis(clip, ModelCatalog.paths(ModelCatalog.selected(requestedModels)))
        if (!sensitiveQueue.offer(job)) { InferenceMetrics.sensitiveSkipped(); finishSensitive(job.snapshot("queue_full")) }
    }
    // A given state overrides the sensitive analysis state; the clip is then rejected as a
    // non-threat, ignored by label, dropped as a duplicate, or committed.
    private fun finishSensitive(clip: CompletedClip, state: String? = null) {
        val final = if (state == null) clip else clip.context.detection.let { current -> clip.copy(context = clip.context.copy(detection = current.copy(sensitive = current.sensitive?.copy(analysisState = state)))) }
        val sensitive = requireNotNull(final.context.detection.sensitive)
        if (SensitiveAcceptancePolicy.shouldReject(sensitive, settings.sensitiveRejectNonThreat)) {
            discardSensitive(final)
            return
        }
        if (SensitiveIgnorePolicy.shouldIgnore(sensitive, settings.sensitiveIgnoredLabels) { SoundLabels.aliases(context, it) }) {
            discardSensitive(final)
            return
        }
        // Clips overlapping an already committed sensitive event are dropped.
        if (!sensitiveLedger.duplicate(final)) commitAsync(final) else discardSensitive(final)
    }
    // Removing the queued checkpoint as well keeps a pending batch from rewriting a discarded
    // event.
    private fun discardSensitive(clip: CompletedClip) {
        store.discardCheckpoint(clip.context.id)
        synchronized(checkpointLock) { checkpoints.remove(clip.context.id) }
        InferenceMetrics.sensitiveIgnored()
    }

    // Checkpoint state is guarded by checkpointLock, and at most one batch task is queued on the
    // writer at a time.
    private val checkpointLock = Any(); private val checkpoints = LinkedHashMap<String, CompletedClip>(); private var checkpointQueued = false

    // Per event id, the snapshot with the longest PCM is kept: a stored 20,000-sample snapshot
    // survives a newer 18,000-sample one, while equal sizes are replaced.
    private fun checkpoint(clips: List<CompletedClip>) {
        if (clips.isEmpty()) return
        synchronized(checkpointLock) {
            clips.forEach { clip -> if (checkpoints[clip.context.id]?.pcm?.size?.let { it > clip.pcm.size } != true) checkpoints[clip.context.id] = clip }
            // More than 32 distinct pending ids throws to the caller.
            check(checkpoints.size <= 32) { "Pending checkpoint capacity exceeded" }
            // An already queued task will pick up these clips when it runs.
            if (checkpointQueued) return
            checkpointQueued = true
            try { io.execute {
                // The batch is taken and cleared under the lock, and the flag is reset, so clips
                // arriving later schedule a new task.
                val batch = synchronized(checkpointLock) { checkpoints.values.toList().also { checkpoints.clear(); checkpointQueued = false } }
                runCatching { batch.forEach(store::checkpoint) }.onFailure { fail(t("event_save_error", AppLanguage.errorDetail(context, it))) }
            } } catch (_: RejectedExecutionException) { checkpointQueued = false; fail(t("storage_queue_full")) }
        }
    }
    // Committing registers the detection in the ledger, so later overlapping sensitive clips are
    // discarded; the saved message key is label_ plus the lowercase label name.
    private fun commitAsync(clip: CompletedClip) = try { io.execute { runCatching { store.save(withRecentEvidence(clip)); sensitiveLedger.committed(clip.context.detection); MonitorRuntime.recorded++; onSaved(t("label_${clip.context.detection.label.name.lowercase()}")) }.onFailure { fail(t("event_save_error", AppLanguage.errorDetail(context, it))) } } } catch (_: RejectedExecutionException) { fail(t("storage_queue_full")) }
    // Errors raised while running are reported; the finally block always releases the recorder and
    // resets the published input state.
    private fun capture() {
        var record: AudioRecord? = null
        var recordingCallback: AudioManager.AudioRecordingCallback? = null
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            check(minimum > 0) { t("audio_format_error") }
            // The unprocessed source is used only when the platform property reads exactly true.
            val unprocessed = context.getSystemService(AudioManager::class.java).getProperty("android.media.property.SUPPORT_AUDIO_SOURCE_UNPROCESSED") == "true"
            val source = if (unprocessed) MediaRecorder.AudioSource.UNPROCESSED else MediaRecorder.AudioSource.MIC
            record = AudioRecord.Builder()
                .setAudioSource(source)
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                .setBufferSizeInBytes(maxOf(minimum * 4, 32_000))
                .build()
            // The recorder is published before the checks so stop can reach it during setup.
            recorder = record
            check(record.state == AudioRecord.STATE_INITIALIZED) { t("mic_init_error") }
            val requested = settings.preferredInput(MicrophoneInputs.list(context))
            // A saved preference whose device is no longer listed fails the session rather than
            // silently using another microphone.
            check(!(settings.hasPreferredInput && requested == null)) { AppLanguage.text(context, "microphone_missing") }
            check(record.setPreferredDevice(requested)) { AppLanguage.text(context, "microphone_route_failed") }
            // Silencing callbacks need API level 29 or later; below that, silenced stays false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val session = record
                val callback = object : AudioManager.AudioRecordingCallback() {
                    override fun onRecordingConfigChanged(configurations: MutableList<AudioRecordingConfiguration>) {
                        // Only the configuration with this recorder's session id counts; if it is
                        // absent, the input is treated as not silenced.
                        val mine = configurations.firstOrNull { it.clientAudioSessionId == session.audioSessionId }
                        silenced = mine?.isClientSilenced == true
                        MonitorRuntime.microphoneSilenced = silenced
                        if (silenced) onStatus(t("mic_silenced_clip"))
                        else if (running.get()) onStatus(t("monitoring"))
                    }
                }
                recordingCallback = callback
                session.registerAudioRecordingCallback(context.mainExecutor, callback)
            }
            // A stop during setup exits before recording starts.
            if (!running.get()) return
            // Sample timestamps are anchored just before recording starts.
            timeAtStart = AndroidTime.capture(context)
            record.startRecording()
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) { t("mic_start_error") }
            val firstRoute = record.routedDevice
            // The route is verified after start, when the routed device is known.
            check(requested == null || firstRoute?.id == requested.id) { AppLanguage.text(context, "microphone_route_failed") }
            MonitorRuntime.actualInput = firstRoute?.let { "${it.productName} (#${it.id})" }
            if (running.get()) { MonitorRuntime.phase = MonitorRuntime.Phase.MONITORING; onStatus(t("monitoring")) }
            val levelWindow = AudioLevelWindow()
            val buffer = ShortArray(1_600)
            var emptyReads = 0
            // Collector snapshots are checkpointed every 32,000 samples: reaching end 32,500
            // checkpoints and moves the next point to 64,500.
            var nextCheckpoint = 32_000L
            while (running.get()) {
                val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                if (!running.get()) break
                check(read >= 0) { t("mic_read_error", read.toString()) }
                // Empty reads are retried briefly before giving up.
                if (read == 0) { emptyReads++; check(emptyReads < 50) { t("mic_no_data") }; Thread.sleep(20); continue }
                emptyReads = 0
                // The read buffer is reused, so each chunk gets its own copy.
                val pcm = buffer.copyOf(read)
                val actualRoute = record.routedDevice
                check(requested == null || actualRoute?.id == requested.id) { AppLanguage.text(context, "microphone_route_changed") }
                MonitorRuntime.actualInput = actualRoute?.let { "${it.productName} (#${it.id})" }
                // Clips the collector completes during append are saved right away.
                collector.append(pcm, silenced).forEach(::saveAsync)
                val end = collector.endSample()
                if (end >= nextCheckpoint) { nextCheckpoint = end + 32_000L; checkpoint(collector.snapshots()) }
                MonitorRuntime.samples = end
                // Level of this block in dBFS, floored at -90.
                var sum = 0.0
                for (sample in pcm) { val value = sample / 32768.0; sum += value * value }
                // If every sample is 3,277, each value is about 0.1, the RMS is 0.1, and the level
                // is -20 dB.
                val rms = sqrt(sum / read)
                MonitorRuntime.rmsDb = if (rms > 0.0) (20 * log10(rms)).coerceAtLeast(-90.0) else -90.0
                MonitorRuntime.audioLevels = levelWindow.append(pcm, SystemClock.elapsedRealtime(), silenced)
                MonitorRuntime.levelBars = AudioSensitivity.bars(pcm)
                MonitorRuntime.pending = collector.pendingCount()
                // A full queue fails the session instead of blocking the audio thread.
                if (!queue.offer(Chunk(pcm, end, silenced))) fail(t("processing_overload"))
            }
        } catch (e: Throwable) {
            if (running.get()) fail(t("recording_error", AppLanguage.errorDetail(context, e)))
        } finally { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) recordingCallback?.let { runCatching { record?.unregisterAudioRecordingCallback(it) } }; runCatching { record?.stop() }; runCatching { record?.release() }; recorder = null; MonitorRuntime.audioLevels = AudioLevelSnapshot(); MonitorRuntime.levelBars = FloatArray(24); MonitorRuntime.actualInput = null }
    }
    // endSample is the collector's end position after this chunk was appended.
    private data class Chunk(val pcm: ShortArray, val endSample: Long, val silenced: Boolean)
}

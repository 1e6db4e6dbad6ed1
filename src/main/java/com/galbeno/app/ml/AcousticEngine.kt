/*
 * Loads each model spec in list order, pairing it with its labels, a hash and a classifier: YAMNet
 * through a wrapper around its own classifier, every other model through an ONNX Runtime session
 * read from assets. infer runs every loaded model over the tail of one PCM buffer, while inferPath
 * runs a single analysis path, optionally boosts quiet input, times the call and checks the scores
 * before building a ModelPrediction. cancel and close both set a shared volatile flag, after which
 * inferPath refuses work.
 */
package com.galbeno.app.ml

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.os.SystemClock
import com.galbeno.app.core.AnalysisPath
import com.galbeno.app.core.AnalysisPlan
import com.galbeno.app.core.AudioClass
import com.galbeno.app.core.AudioSensitivity
import com.galbeno.app.core.ModelPrediction
import com.galbeno.app.core.ModelResourceProbe
import com.galbeno.app.core.QuietSignalBoost
import java.nio.FloatBuffer

/**
 * Owns all resident native models. YAMNet is constructed through `YamnetClassifier`;
 * every other model uses this file's ONNX Runtime wrapper.
 */
class AcousticEngine(
    context: Context,
    val specs: List<ModelSpec>,
    private val resources: ModelResourceProbe? = null,
    private val boostQuietInput: Boolean = false,
    private val beforeLoad: () -> Unit = {},
) : AutoCloseable {
    // Both wrappers forward cancel to their backend so an inference that is already running can be
    // asked to stop.
    internal interface Classifier : AutoCloseable {
        fun infer(pcm: ShortArray): FloatArray
        fun cancel()
    }

    private data class Loaded(
        val spec: ModelSpec,
        val classes: List<AudioClass>,
        val hash: String,
        val classifier: Classifier,
    )

    private val models = mutableListOf<Loaded>()

    // Volatile so that a cancel or close on another thread is seen by the check in inferPath
    // without taking the lock.
    @Volatile
    private var cancelled = false

    init {
        // If any load throws, close releases the models already added, in reverse order, and the
        // error is rethrown, so no half-built engine escapes.
        try {
            specs.forEach { spec ->
                beforeLoad()
                val labels = ModelCatalog.labels(context, spec)
                val hash = ModelCatalog.hash(context, spec)
                val classifier = if (spec.id == "yamnet") {
                    val delegate = YamnetClassifier(context)
                    object : Classifier {
                        override fun infer(pcm: ShortArray) = delegate.classify(pcm)
                        override fun close() = delegate.close()
                        override fun cancel() = delegate.cancel()
                    }
                } else {
                    Onnx(context, spec)
                }
                models += Loaded(spec, labels, hash, classifier)
                beforeLoad()
            }
        } catch (error: Throwable) {
            close()
            throw error
        }
    }

    // Runs every loaded model over the same final PCM buffer, trimmed to each model's window.
    fun infer(
        pcm: ShortArray,
        end: Long,
        sensitivity: Double = 100.0,
        audioBoost: Double = 8.0,
    ) = models.map { loaded ->
        require(pcm.size >= loaded.spec.window)
        // single throws unless exactly one analysis path for this model has the spec's window.
        val path = AnalysisPlan.forModel(loaded.spec.id).single { it.window == loaded.spec.window }
        // For example, 20,000 samples with a 15,600 window keep only samples 4,400 to 19,999.
        val selected = if (pcm.size == path.window) pcm else pcm.copyOfRange(pcm.size - path.window, pcm.size)
        inferPath(path, selected, end, sensitivity, audioBoost)
    }

    fun inferPath(
        path: AnalysisPath,
        pcm: ShortArray,
        end: Long,
        sensitivity: Double = 100.0,
        audioBoost: Double = 8.0,
        detectionSensitivity: Double = 100.0,
        controlsSource: String = "legacy",
    ): ModelPrediction {
        check(!cancelled) { "Analysis cancelled" }
        // end is the sample position just past the buffer, so the start value end - pcm.size can
        // never be negative.
        require(path in AnalysisPlan.forModel(path.modelId) && pcm.size == path.window && end >= pcm.size)
        val loaded = models.single { it.spec.id == path.modelId }
        val start = SystemClock.elapsedRealtimeNanos()
        // Without boosting, the gain is 1.0, and the raw RMS is still measured for the sensitivity
        // gate.
        val input = if (boostQuietInput) QuietSignalBoost.prepare(pcm, audioBoost) else {
            QuietSignalBoost.Input(pcm, AudioSensitivity.rmsDb(pcm), 1.0)
        }
        val scores = resources?.measure(loaded.spec.id) { loaded.classifier.infer(input.pcm) }
            ?: loaded.classifier.infer(input.pcm)
        val latency = (SystemClock.elapsedRealtimeNanos() - start) / 1_000_000.0
        // Scores must match the class count and be finite values in 0..1, otherwise an
        // IllegalStateException is thrown.
        check(scores.size == loaded.spec.classCount && scores.all { it.isFinite() && it in 0f..1f })
        return ModelPrediction(
            loaded.spec.id, loaded.spec.name, loaded.hash,
            loaded.classes, scores, end - pcm.size, end, latency,
            AudioSensitivity.accepts(input.rawRmsDb, sensitivity),
            input.gain,
            if (boostQuietInput) "quiet_boost_v3" else "raw_pcm_v1",
            path.kind, path.hop, detectionSensitivity, audioBoost, controlsSource,
        )
    }

    @Synchronized fun cancel() {
        cancelled = true
        models.forEach { runCatching { it.classifier.cancel() } }
    }

    @Synchronized override fun close() {
        cancelled = true
        // runCatching lets one failing close leave the rest to be closed.
        models.asReversed().forEach { runCatching { it.classifier.close() } }
        models.clear()
    }

    private class Onnx(context: Context, spec: ModelSpec) : Classifier {
        private val env = OrtEnvironment.getEnvironment()
        /**
         * The options are closed once the session is built, because use ends right after
         * createSession.
         */
        private val session: OrtSession = OrtSession.SessionOptions().use { options ->
            options.setIntraOpNumThreads(2)
            options.setInterOpNumThreads(1)
            context.assets.open("models/${spec.asset}").use { env.createSession(it.readBytes(), options) }
        }
        private val runOptions = OrtSession.RunOptions()

        /**
         * The terminate flag stays set on the shared run options, so later runs with them are also
         * asked to stop.
         */
        override fun cancel() = runOptions.setTerminate(true)

        override fun infer(pcm: ShortArray): FloatArray {
            // Scales 16-bit samples to -1.0 up to just under 1.0, for example -32,768 becomes
            // -1.0.
            val input = FloatArray(pcm.size) { pcm[it] / 32_768f }
            val tensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(input), longArrayOf(1, pcm.size.toLong()))
            return tensor.use {
                // The first output is read as a batch of one score row, matching the [1, n] input
                // shape.
                session.run(mapOf("waveform" to it), runOptions).use { result ->
                    @Suppress("UNCHECKED_CAST") (result[0].value as Array<FloatArray>)[0]
                }
            }
        }

        /**
         * The run options are released even when closing the session throws.
         */
        override fun close() = try { session.close() } finally { runOptions.close() }
    }
}

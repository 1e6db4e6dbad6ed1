/*
 * Plans and runs sound-model analysis over a recorded clip one window at a time, then writes the
 * results back into a copy of the clip. The constructor builds a queue of window starts for every
 * path, interleaved across paths. Each step call takes the next window, runs the caller's
 * inference on it, checks the prediction and keeps its top labels. snapshot can be called at any
 * time and reports the collected sounds, the skipped or unprocessed window keys and a state label.
 */
package com.galbeno.app.core

import kotlin.math.abs

class SensitiveClipAnalysis(val clip: CompletedClip, paths: List<AnalysisPath>) {
  companion object {
    const val LABEL_LIMIT = 3
    const val LABEL_THRESHOLD = 0.2f
    const val VERSION = "full_recorded_audio_v2"
  }

  data class Input(val pcm: ShortArray, val end: Long)
  /**
   * The key identifies one window as id@start inside skip reasons.
   */
  private data class Work(val path: AnalysisPath, val start: Int) { val key get() = "${path.id}@$start" }

  private val pending = ArrayDeque<Work>()
  private val sounds = mutableListOf<SoundEvidence>()
  private val skipped = mutableListOf<String>()
  var failed = false; private set
  val plannedWindows: Int
  val done get() = pending.isEmpty()

  init {
    require(clip.context.detection.sensitive != null && paths.isNotEmpty() && paths.distinctBy { it.id }.size == paths.size)
    require(clip.pcm.size <= CLIP_SAMPLES && clip.missingPrefixSamples in 0..clip.pcm.size)
    val lanes = paths.map { path ->
      val last = clip.pcm.size - path.window
      // A path whose window does not fit after the missing prefix is recorded as skipped and adds
      // no windows.
      if (last < clip.missingPrefixSamples) { skipped += "${path.id}:insufficient_audio"; emptyList() } else {
        // With pcm size 100, window 40, hop 30 and no missing prefix, last is 60 and the loop adds
        // starts 0, 30 and 60. The linked set keeps only the first copy of a start, so a center or
        // last equal to a hop start is queued once.
        val center = (PRE_SAMPLES - path.window / 2).coerceIn(clip.missingPrefixSamples, last)
        // Centered window first, then hop-spaced windows from the first available sample, then the last window
        linkedSetOf(center).apply { var s = clip.missingPrefixSamples; while (s <= last) { add(s); s += path.hop }; add(last) }.map { Work(path, it) }
      }
    }
    // Interleave the windows of all paths round-robin
    for (i in 0 until (lanes.maxOfOrNull { it.size } ?: 0)) lanes.forEach { lane -> lane.getOrNull(i)?.let(pending::addLast) }
    // This counts the queue after duplicates are dropped and before any step runs.
    plannedWindows = pending.size
  }

  /**
   * The end offset is mapped onto the detection timeline, where clip offset PRE_SAMPLES is
   * detection.sample.
   */
  private fun input(w: Work) = Input(clip.pcm.copyOfRange(w.start, w.start + w.path.window), clip.context.detection.sample + w.start + w.path.window - PRE_SAMPLES)
  /**
   * This gives the same centered window the constructor queues first, or null when the audio is
   * too short. It leaves the queue unchanged.
   */
  fun input(path: AnalysisPath): Input? {
    val max = clip.pcm.size - path.window
    if (max < clip.missingPrefixSamples) return null
    return input(Work(path, (PRE_SAMPLES - path.window / 2).coerceIn(clip.missingPrefixSamples, max)))
  }

  fun step(availableModels: Set<String>, infer: (AnalysisPath, Input, Double, Double) -> ModelPrediction): ModelPrediction? {
    // Only windows at the head are checked. A later window with a missing model is dropped once it
    // reaches the head.
    while (pending.isNotEmpty() && pending.first().path.modelId !in availableModels) skipped += pending.removeFirst().key + ":model_changed"
    val work = pending.removeFirstOrNull() ?: return null
    val input = input(work)
    val cue = requireNotNull(clip.context.detection.sensitive).cue
    return try {
      val prediction = infer(work.path, input, cue.sensitivity, cue.requestedGain)
      // Rejects mismatched identity or timing, class/score size mismatches and NaN, infinite or
      // out-of-range scores.
      require(prediction.modelId == work.path.modelId && prediction.analysisPath == work.path.kind && prediction.start == input.end - work.path.window && prediction.end == input.end && prediction.classes.size == prediction.scores.size && prediction.scores.all { abs(it) <= Float.MAX_VALUE && it in 0f..1f })
      sounds += SoundEvidence(prediction.modelId, prediction.modelName, prediction.modelSha256, prediction.analysisPath, prediction.start, prediction.end, prediction.latencyMs, prediction.inputGain, prediction.preprocessing, prediction.classes.filter { it.mid != "/m/028v0c" && prediction.scores[it.index] >= LABEL_THRESHOLD }.sortedByDescending { prediction.scores[it.index] }.take(LABEL_LIMIT).map { SoundScore(it, prediction.scores[it.index]) })
      prediction
    } catch (e: Throwable) {
      // The window is not put back in the queue, so snapshot reports it only as model_error.
      failed = true
      skipped += work.key + ":model_error"
      throw e
    }
  }

  fun snapshot(reason: String? = null): CompletedClip {
    val detection = clip.context.detection
    val event = requireNotNull(detection.sensitive)
    val missing = skipped + pending.map { "${it.key}:${reason ?: "not_processed"}" }
    // A given reason overrides the state. Otherwise the clip is complete only when no window
    // failed, was skipped or is still pending.
    val state = reason ?: if (!failed && missing.isEmpty()) "complete" else "partial"
    return clip.copy(context = clip.context.copy(detection = detection.copy(sensitive = event.copy(analysisState = state, sounds = sounds.toList(), skippedPaths = missing, plannedWindows = plannedWindows, analysisScope = VERSION))))
  }
}

package com.galbeno.app.ml

import com.galbeno.app.core.Detection
import com.galbeno.app.core.EventLabel
import com.galbeno.app.core.PhraseGate
import java.io.File
import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer

/**
 * Spots the Persian greeting in the microphone stream (debug mode only): a Vosk recognizer at
 * 16 kHz gets every chunk, and its partial and final text pass through [PhraseGate].
 */
class PersianKeywordSpotter(modelDir: File) : AutoCloseable {
    private val model = Model(modelDir.absolutePath)
    private val recognizer = try { Recognizer(model, 16_000f) } catch (t: Throwable) { model.close(); throw t }
    private val gate = PhraseGate()

    /**
     * Returns a HUMAN detection at [endSample] when the gate fires and the chunk is loud enough
     * ([eligible]). The gate sees every text either way, so its cooldown also covers ineligible
     * phrases.
     */
    @Synchronized
    fun accept(pcm: ShortArray, endSample: Long, eligible: Boolean): Detection? {
        val final = recognizer.acceptWaveForm(pcm, pcm.size)
        val text = if (final) JSONObject(recognizer.result).optString("text")
        else JSONObject(recognizer.partialResult).optString("partial")
        val fired = gate.accept(text, final, endSample)
        // A finished utterance starts a new partial streak.
        if (final) gate.resetUtterance()
        if (!fired || !eligible) return null
        return Detection(
            label = EventLabel.HUMAN,
            score = null,
            sample = endSample,
            source = "vosk_keyword_v1",
            detail = "vosk-model-small-fa-0.42",
            anchor = "phrase_gate_chunk_end",
        )
    }

    @Synchronized
    override fun close() = try { recognizer.close() } finally { model.close() }
}

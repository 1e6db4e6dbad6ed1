// Stand-in for Vosk's Java API (org.vosk, com.alphacephei:vosk): only the members
// ml/PersianKeywordSpotter calls. The JVM library has no Linux Arm native and the Persian model
// (vosk-model-small-fa-0.42) cannot be had here, so this loads a model folder as the real one
// does, checking for am/final.mdl, and recognises no speech: every result has empty text.
package org.vosk

import java.io.File
import java.io.IOException
import org.json.JSONObject

class Model(path: String) : AutoCloseable {
    init {
        if (!File(path, "am/final.mdl").isFile) throw IOException("Failed to create a model")
    }

    override fun close() = Unit
}

class Recognizer(model: Model, sampleRate: Float) : AutoCloseable {
    init {
        if (!(sampleRate > 0f)) throw IOException("Failed to create a recognizer")
    }

    /** True at the end of an utterance; with no speech recognised there is never one. */
    fun acceptWaveForm(data: ShortArray, len: Int): Boolean {
        require(len in 0..data.size)
        return false
    }

    val partialResult: String get() = JSONObject().put("partial", "").toString(2)

    val result: String get() = JSONObject().put("text", "").toString(2)

    override fun close() = Unit
}

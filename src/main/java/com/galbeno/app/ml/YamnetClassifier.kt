/*
 * Loads the bundled YAMNet model into a direct buffer, checks its tensor shapes and the 521-entry
 * class map, and then scores one fixed window of 16-bit PCM per call into 521 floats. classify
 * reuses one input and one output buffer and is not synchronized, so calls must not overlap;
 * cancel and close are synchronized and do nothing once closed.
 */
package com.galbeno.app.ml

import android.content.Context
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter

/** Bundled YAMNet model and its 521-class mapping. */
class YamnetClassifier(context: Context) : AutoCloseable {
    private val interpreter: Interpreter
    private var closed = false
    val windowSamples: Int
    val labels: List<String>
    private val input: ByteBuffer
    private val output: ByteBuffer

    init {
        val bytes = context.assets.open("models/yamnet.tflite").use { it.readBytes() }
        val model = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).apply {
            put(bytes)
            rewind()
        }
        // Enabling cancellation here is what lets cancel() interrupt a running inference.
        interpreter = Interpreter(model, Interpreter.Options().setNumThreads(2).setCancellable(true))
        try {
            val input = interpreter.getInputTensor(0)
            windowSamples = input.numElements()
            check(windowSamples == 15_600) { "Expected YAMNet classification input: 15,600 float samples at 16000 Hz" }
            check(input.dataType() == DataType.FLOAT32)
            check(interpreter.getOutputTensor(0).let { it.numElements() == 521 && it.dataType() == DataType.FLOAT32 })
            // Skip the CSV header and keep the display-name column, unquoted.
            labels = context.assets.open("models/yamnet_class_map.csv").bufferedReader().useLines { lines ->
                lines.drop(1).filter { it.isNotBlank() }.map {
                    // Keeps everything after the second comma, so a row like 0,/m/09x0r,Speech
                    // gives Speech; a quoted name keeps its inner commas, and doubled quotes
                    // become single ones.
                    it.substringAfter(',').substringAfter(',').removeSurrounding("\"").replace("\"\"", "\"")
                }.toList()
            }
            // Spot-checks two known indexes to reject a map built for another model.
            check(labels.size == 521 && labels[329] == "Aircraft" && labels[420] == "Explosion") {
                "The supplied label map does not match the model."
            }
            this.input = ByteBuffer.allocateDirect(windowSamples * 4).order(ByteOrder.nativeOrder())
            this.output = ByteBuffer.allocateDirect(521 * 4).order(ByteOrder.nativeOrder())
        } catch (t: Throwable) {
            // The constructor is throwing, so no caller can close this native interpreter; release
            // it here.
            interpreter.close()
            throw t
        }
    }

    fun classify(pcm: ShortArray): FloatArray {
        require(pcm.size == windowSamples)
        input.clear()
        output.clear()
        // Scales samples into [-1, 1): -32768 becomes -1.0.
        for (sample in pcm) input.putFloat(sample / 32_768f)
        input.rewind()
        interpreter.run(input, output)
        output.rewind()
        // Each read of output.float advances the position by four bytes, filling scores in class
        // order.
        return FloatArray(521) { output.float }
    }

    /** Requests interruption of any in-progress inference without closing a native session. */
    @Synchronized
    fun cancel() {
        if (!closed) interpreter.setCancelled(true)
    }

    @Synchronized
    override fun close() {
        if (!closed) {
            closed = true
            interpreter.close()
        }
    }
}

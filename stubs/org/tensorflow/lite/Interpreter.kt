// Stand-in for TensorFlow Lite's Java API (org.tensorflow.lite), which has no JVM build: only the
// members ml/YamnetClassifier calls. The model bytes are handed on to ONNX Runtime, so here
// `yamnet.tflite` is an ONNX graph (made by stubs/make_models.py).
package org.tensorflow.lite

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import java.nio.ByteBuffer

enum class DataType { FLOAT32, INT32, UINT8, INT64, STRING, BOOL, INT16, INT8 }

/** Shape and element type of one model input or output. */
class Tensor internal constructor(private val info: TensorInfo) {
    fun numElements(): Int = info.shape.fold(1L) { total, size -> total * size }.toInt()

    fun dataType(): DataType = when (info.type) {
        OnnxJavaType.FLOAT -> DataType.FLOAT32
        OnnxJavaType.INT32 -> DataType.INT32
        OnnxJavaType.UINT8 -> DataType.UINT8
        OnnxJavaType.INT64 -> DataType.INT64
        OnnxJavaType.STRING -> DataType.STRING
        OnnxJavaType.BOOL -> DataType.BOOL
        OnnxJavaType.INT16 -> DataType.INT16
        OnnxJavaType.INT8 -> DataType.INT8
        else -> throw IllegalArgumentException("Unsupported tensor type ${info.type}")
    }
}

class Interpreter(model: ByteBuffer, private val options: Options) : AutoCloseable {
    class Options {
        internal var threads = -1
        internal var cancellable = false
        fun setNumThreads(numThreads: Int) = apply { threads = numThreads }
        fun setCancellable(allow: Boolean) = apply { cancellable = allow }
    }

    private val env = OrtEnvironment.getEnvironment()
    private val session: OrtSession = OrtSession.SessionOptions().use { settings ->
        if (options.threads > 0) settings.setIntraOpNumThreads(options.threads)
        env.createSession(model, settings)
    }
    // One RunOptions for every run, so a cancel reaches a run in progress and stays until cleared.
    private val runOptions = OrtSession.RunOptions()
    private val inputs = session.inputInfo.values.map { it.info as TensorInfo }
    private val outputs = session.outputInfo.values.map { it.info as TensorInfo }

    fun getInputTensor(index: Int) = Tensor(inputs[index])

    fun getOutputTensor(index: Int) = Tensor(outputs[index])

    /** Runs the float input in [input] (native order, from position 0) into [output]. */
    fun run(input: Any, output: Any) {
        require(input is ByteBuffer && output is ByteBuffer) { "Only ByteBuffer input and output are supported" }
        val floats = input.duplicate().order(input.order()).apply { rewind() }.asFloatBuffer()
        OnnxTensor.createTensor(env, floats, inputs[0].shape).use { tensor ->
            session.run(mapOf(session.inputNames.first() to tensor), runOptions).use { result ->
                output.duplicate().order(output.order()).apply { rewind() }.asFloatBuffer()
                    .put((result[0] as OnnxTensor).floatBuffer)
            }
        }
    }

    fun setCancelled(cancelled: Boolean) {
        check(options.cancellable) { "Cannot cancel the inference. Have you called Interpreter.Options.setCancellable?" }
        runOptions.setTerminate(cancelled)
    }

    override fun close() = try { session.close() } finally { runOptions.close() }
}

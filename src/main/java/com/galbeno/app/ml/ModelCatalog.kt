/*
 * Holds the fixed list of model specs and resolves them: picking specs by id, expanding them into
 * analysis paths through AnalysisPlan, finding the smallest by parameter count, and reading each
 * model's class map and checksum from the app assets.
 */
package com.galbeno.app.ml

import android.content.Context
import com.galbeno.app.core.AnalysisPath
import com.galbeno.app.core.AnalysisPlan
import com.galbeno.app.core.AudioClass

object ModelCatalog {
    val all = listOf(
        ModelSpec("yamnet", "YAMNet", 3.7, 0.306, "yamnet.tflite", "yamnet_class_map.csv", 15_600, 521, "https://github.com/tensorflow/models/tree/master/research/audioset/yamnet"),
        ModelSpec("mn05_as", "EfficientAT · mn05_as", 1.43, 0.443, "mn05_as.onnx", "efficientat_class_map.csv", 160_000, 527, "https://github.com/fschmid56/EfficientAT"),
        ModelSpec("mn10_as", "EfficientAT · mn10_as", 4.88, 0.471, "mn10_as.onnx", "efficientat_class_map.csv", 160_000, 527, "https://github.com/fschmid56/EfficientAT"),
        ModelSpec("ced-tiny", "CED-Tiny", 5.5, 0.481, "ced-tiny.onnx", "ced-tiny_class_map.csv", 160_000, 527, "https://huggingface.co/mispeech/ced-tiny"),
        ModelSpec("ced-mini", "CED-Mini", 9.6, 0.49, "ced-mini.onnx", "ced-mini_class_map.csv", 160_000, 527, "https://huggingface.co/mispeech/ced-mini")
    )

    fun selected(ids: Set<String>): List<ModelSpec> {
        // Throws IllegalArgumentException on an empty set or any unknown id; the result follows
        // catalog order, so {"ced-mini", "yamnet"} yields yamnet first.
        require(ids.isNotEmpty() && ids.all { id -> all.any { it.id == id } })
        return all.filter { it.id in ids }
    }

    fun paths(specs: List<ModelSpec>): List<AnalysisPath> = specs.flatMap { AnalysisPlan.forModel(it.id) }

    val lightest get() = all.minBy { it.parametersMillions }

    fun labels(context: Context, spec: ModelSpec): List<AudioClass> {
        // Skips the header row and blank lines; limit 3 lets the last field keep commas, and only
        // it has doubled quotes unescaped.
        val classes = context.assets.open("models/${spec.classMap}").bufferedReader().useLines { lines ->
            lines.drop(1).filter(String::isNotBlank).map { line ->
                val fields = line.split(',', limit = 3)
                AudioClass(fields[0].toInt(), fields[1].removeSurrounding("\""), fields[2].removeSurrounding("\"").replace("\"\"", "\""))
            }.toList()
        }
        // Requires exactly classCount rows whose indices run 0, 1, 2… in file order.
        check(classes.size == spec.classCount && classes.map { it.index } == classes.indices.toList())
        check(classes.map { it.mid }.distinct().size == classes.size)
        return classes
    }

    /**
     * Takes the first line ending in two spaces plus the asset name, and returns the text before
     * the first space; a missing entry throws NoSuchElementException.
     */
    fun hash(context: Context, spec: ModelSpec): String = context.assets.open("models/SHA256SUMS.txt").bufferedReader()
        .useLines { lines -> lines.first { it.trim().endsWith("  ${spec.asset}") } }.substringBefore(' ')
}

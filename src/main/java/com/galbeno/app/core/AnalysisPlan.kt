/*
 * Maps each known model id to its fixed windows. The CED models get a short and a long path,
 * yamnet only a short one, and the mn models only a long one. Any other id throws.
 */
package com.galbeno.app.core

object AnalysisPlan {
    const val VERSION = "multi-window-v1"
    const val MAX_WINDOW = 160000
    fun forModel(id: String): List<AnalysisPath> = when (id) {
        "ced-mini", "ced-tiny" -> listOf(AnalysisPath(id,"short",32000,16000), AnalysisPath(id,"long",MAX_WINDOW,32000))
        "yamnet" -> listOf(AnalysisPath(id,"short",15600,7680))
        "mn05_as", "mn10_as" -> listOf(AnalysisPath(id,"long",MAX_WINDOW,32000))
        else -> error("Unknown acoustic model: $id")
    }
}

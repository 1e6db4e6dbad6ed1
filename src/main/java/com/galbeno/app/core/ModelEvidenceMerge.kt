/*
 * Concatenates the evidence lists, keeping the first entry per model, path and class mid.
 */
package com.galbeno.app.core

fun mergeModelEvidence(before: List<ModelEvidence>, after: List<ModelEvidence>): List<ModelEvidence> =
    (before + after).distinctBy { Triple(it.modelId, it.analysisPath, it.rawClass.mid) }

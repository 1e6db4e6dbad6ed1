package com.galbeno.app.core

/** One detection with its evidence. */
data class Detection(
    val label: EventLabel,
    val score: Float?,
    val sample: Long,
    val source: String,
    val detail: String,
    val anchor: String,
    /** Top class probabilities from the model. */
    val topClasses: List<ClassScore> = emptyList(),
    val modelEvidence: List<ModelEvidence> = emptyList(),
    val sensitive: SensitiveEvent? = null,
    /** BATEAR bearing frame; null when there is none. */
    val batear: BatearFrame? = null,
)

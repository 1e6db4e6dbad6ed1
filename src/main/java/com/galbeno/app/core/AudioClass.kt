package com.galbeno.app.core

/** One audio class: model output index, MID, and name. */
data class AudioClass(
    val index: Int,
    val mid: String,
    val name: String,
)

/*
 * Holds the sensitivity and boost settings; construction throws IllegalArgumentException for any
 * non-finite value, negative sensitivity or boost below 1.
 */
package com.galbeno.app.core

data class ModelControls(
    val sensitivity: Double = 100.0,
    val boost: Double = 8.0,
    val source: String = "general",
) {
    init {
        require(sensitivity.isFinite() && sensitivity >= 0)
        require(boost.isFinite() && boost >= 1)
    }
}

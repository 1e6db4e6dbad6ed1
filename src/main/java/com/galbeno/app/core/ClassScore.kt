/*
 * Holds one class's index, name and score.
 */
package com.galbeno.app.core

data class ClassScore(val index: Int, val name: String, val score: Float)

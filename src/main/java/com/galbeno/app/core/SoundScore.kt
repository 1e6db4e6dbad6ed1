/*
 * Pairs one AudioClass with the float score it was given.
 */
package com.galbeno.app.core

data class SoundScore(val original: AudioClass, val score: Float)

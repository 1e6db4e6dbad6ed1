/*
 * Holds the measurements and settings that trigger a sensitive-sound analysis.
 */
package com.galbeno.app.core

data class SensitiveCue(val sample: Long, val rmsDb: Double, val baselineDb: Double, val riseDb: Double, val spectralChange: Double, val reason: String, val sensitivity: Double, val requestedGain: Double)

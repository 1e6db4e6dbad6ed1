/*
 * Fixes 16 kHz audio; clips hold 10 s before and 20 s after.
 */
package com.galbeno.app.core

const val SAMPLE_RATE = 16_000
const val PRE_SAMPLES = SAMPLE_RATE * 10
const val POST_SAMPLES = SAMPLE_RATE * 20
const val CLIP_SAMPLES = PRE_SAMPLES + POST_SAMPLES

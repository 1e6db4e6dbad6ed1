/*
 * Result of one clip capture: its PCM samples plus history, completeness and silencing details.
 */
package com.galbeno.app.core

data class CompletedClip(
    val context: EventContext,
    val pcm: ShortArray,
    val preAvailableSamples: Int,
    val missingPrefixSamples: Int,
    val complete: Boolean,
    val microphoneSilenced: Boolean,
    val stopReason: String?,
)

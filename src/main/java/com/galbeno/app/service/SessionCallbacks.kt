package com.galbeno.app.service

/**
 * Callbacks from a background session into the UI.
 */
data class SessionCallbacks(
    val status: (String) -> Unit,
    val saved: (String) -> Unit,
    val error: (String) -> Unit,
    val finished: () -> Unit,
    val reduced: () -> Unit,
    /** Defaults to a no-op. */
    val protectionPause: () -> Unit = {},
)

/*
 * Keeps one process-wide ModelResourceWindow that the probe feeds with wall-clock time, CPU time,
 * core count and the latest memory reading; activate and deactivate bracket model use, and
 * snapshot summarises the window at the current time.
 */
package com.galbeno.app.ml

import android.os.Process
import android.os.SystemClock
import com.galbeno.app.core.ModelResourceProbe
import com.galbeno.app.core.ModelResourceWindow
import com.galbeno.app.health.DeviceHealth

object ModelResourceMetrics {
    private val window = ModelResourceWindow()
    val probe = ModelResourceProbe(
        window,
        { SystemClock.elapsedRealtimeNanos() },
        // Process CPU time as reported by the platform (milliseconds)
        { Process.getElapsedCpuTime() },
        Runtime.getRuntime().availableProcessors().coerceAtLeast(1),
        {
            val health = DeviceHealth.latest
            // Skips missing or non-positive memory values and converts elapsedMs to nanoseconds to
            // match the elapsedRealtimeNanos clock.
            health.appMemoryMb?.takeIf { it > 0.0 }?.let {
                ModelResourceWindow.Memory(health.elapsedMs * 1_000_000L, it)
            }
        }
    )

    fun activate(ids: List<String>) = window.activate(ids, SystemClock.elapsedRealtimeNanos())
    fun deactivate() = window.deactivate()
    fun snapshot(): List<ModelResourceWindow.Summary> = window.snapshot(SystemClock.elapsedRealtimeNanos())
}

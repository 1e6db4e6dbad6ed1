/*
 * Holds process-wide monitoring state as volatile fields, so other threads read the latest written
 * reference without locking. The state covers the phase, status and event texts, audio levels,
 * counters and the latest Batear timing statistics.
 */
package com.galbeno.app.service

import com.galbeno.app.core.AudioLevelSnapshot
import com.galbeno.app.core.BatearFrame

object MonitorRuntime {
    enum class Phase { IDLE, PREPARING, MONITORING, PAUSING, COOLING, STOPPING }

    @Volatile var phase = Phase.IDLE
    @Volatile var status = "پایش متوقف است"
    @Volatile var rmsDb = -90.0
    @Volatile var audioLevels = AudioLevelSnapshot()
    @Volatile var levelBars = FloatArray(24)
    @Volatile var microphoneSilenced = false
    @Volatile var lastEvent = "هنوز رویدادی ثبت نشده"
    @Volatile var lastError: String? = null
    @Volatile var recorded = 0
    @Volatile var pending = 0
    @Volatile var rejectedEvents = 0
    @Volatile var actualInput: String? = null
    @Volatile var samples = 0L

    data class BatearStats(
        val frames: Long,
        val batchMs: Double,
        val meanFrameMs: Double,
        val updatedAtMs: Long,
        val observation: BatearFrame?,
    )

    @Volatile var batear: BatearStats? = null

    /**
     * True in every phase except IDLE, so PAUSING, COOLING and STOPPING count as active.
     */
    val active: Boolean get() = phase != Phase.IDLE
}

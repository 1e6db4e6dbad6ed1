package com.galbeno.app.health

import com.galbeno.app.core.BatteryEstimate

/** Platform values for one health sample. */
data class HealthSample(
    val elapsedMs: Long = 0L,
    val cpu: Double? = null,
    val appMemoryMb: Double? = null,
    val availableMemoryMb: Double? = null,
    val lowMemory: Boolean = false,
    val battery: Double? = null,
    val charging: Boolean = false,
    val batteryCelsius: Double? = null,
    val currentMa: Double? = null,
    val powerWatts: Double? = null,
    val chargeUah: Long? = null,
    val thermal: Int? = null,
    val remainingHours: Double? = null,
    val freeStorageMb: Double? = null,
    val batteryEstimate: BatteryEstimate.Result =
        BatteryEstimate.Result(BatteryEstimate.State.UNAVAILABLE),
    /** Whole-device memory in use (0-100). */
    val systemMemoryUsedPercent: Double? = null,
)

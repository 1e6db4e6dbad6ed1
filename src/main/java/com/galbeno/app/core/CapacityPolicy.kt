/*
 * Small checks for whether the device can sustain the workload: memory use, 95th-percentile
 * latency, CPU share and battery runtime. Most return null on invalid input instead of a
 * misleading number.
 */
package com.galbeno.app.core

import kotlin.math.ceil

object CapacityPolicy {
    fun memoryUsedPercent(totalBytes: Long, availableBytes: Long): Double? = if (totalBytes <= 0 || availableBytes !in 0..totalBytes) null else (totalBytes - availableBytes).toDouble()/totalBytes*100

    fun p95(values: List<Double>): Double {
        require(values.isNotEmpty() && values.all(Double::isFinite) && values.all { it>=0 })
        // Nearest rank: 20 values give ceil(19)-1, index 18.
        return values.sorted()[(ceil(values.size*0.95).toInt()-1).coerceAtLeast(0)]
    }
    fun suitable(p95Ms: Double, cadenceMs: Double, thermal: Int?, memoryLow: Boolean): Boolean =
        p95Ms <= cadenceMs * 0.7 && (thermal == null || thermal < 2) && !memoryLow
    fun cpuPercent(cpuMs: Long, wallMs: Long, cores: Int): Double? =
        if (wallMs <= 0 || cpuMs < 0 || cores <= 0) null else (cpuMs*100.0/wallMs/cores).coerceIn(0.0,100.0)
    fun remainingHours(elapsedMs: Long, chargeStart: Long?, chargeNow: Long?, charging: Boolean): Double? {
        if (charging || elapsedMs < 15*60_000L || chargeStart==null || chargeNow==null || chargeNow<=0 || chargeStart<=chargeNow) return null
        // Linear drain extrapolation: start 100, now 80 over 30 minutes gives 80/20×0.5 = 2 hours;
        // results outside 0.01–240 are rejected.
        val hours=(chargeNow.toDouble()/(chargeStart-chargeNow)*elapsedMs)/3_600_000
        return if(hours.isFinite()&&hours in 0.01..240.0) hours else null
    }
}

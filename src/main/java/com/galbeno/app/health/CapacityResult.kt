/*
 * Holds latency statistics, a suitability flag and optional resource peaks and changes from
 * measured runs.
 */
package com.galbeno.app.health

data class CapacityResult(
  val ids: List<String>,
  val p95Ms: Double,
  val meanMs: Double,
  val cadenceMs: Double,
  val suitable: Boolean,
  val peakMemoryMb: Double?,
  val peakCpu: Double?,
  val batteryChange: Double?,
  val temperatureChange: Double?,
  val measuredRuns: Int
)

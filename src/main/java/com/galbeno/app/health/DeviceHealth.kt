/*
 * Samples process and device health every two seconds on one background thread for as long as at
 * least one owner holds it. It keeps the newest sample and a rolling history. acquire registers an
 * owner and starts the schedule only if none is running; release cancels it once the last owner
 * leaves. Each sample derives CPU load from the CPU time and wall time since the previous sample.
 * It also reads memory, the sticky battery broadcast, BatteryManager properties, free storage and
 * thermal status, and feeds the charge counter to a BatteryEstimate. The history is trimmed to 180
 * samples and six minutes.
 */
package com.galbeno.app.health

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.Process
import android.os.StatFs
import android.os.SystemClock
import com.galbeno.app.core.BatteryEstimate
import com.galbeno.app.core.CapacityPolicy
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque

object DeviceHealth {
  /**
   * With a single thread, scheduled samples never overlap each other.
   */
  private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "AvaBan-health") }
  /**
   * Because this is a set, acquiring twice with the same owner counts once, and a single release
   * removes it.
   */
  private val owners = mutableSetOf<String>()
  private var task: ScheduledFuture<*>? = null
  /**
   * Zero means there is no previous sample, so the first CPU figure after a restart is null.
   */
  private var previousWall = 0L
  private var previousCpu = 0L
  private val batteryEstimator = BatteryEstimate()
  private val samples = ArrayDeque<HealthSample>()

  @Volatile var latest: HealthSample = HealthSample()
    private set

  @Synchronized
  fun history(): List<HealthSample> = samples.toList()

  @Synchronized
  fun acquire(context: Context, owner: String) {
    owners.add(owner)
    // When the schedule is already running, only the owner is recorded; the baseline and estimator
    // resets happen only when a new schedule starts.
    if (task != null) return
    previousWall = 0L
    batteryEstimator.reset()
    val app = context.applicationContext
    task =
        executor.scheduleWithFixedDelay(
            { runCatching { sample(app) } }, 0, 2, TimeUnit.SECONDS)
  }

  @Synchronized
  fun release(owner: String) {
    owners.remove(owner)
    if (owners.isEmpty()) {
      // cancel(false) lets a sample that is already running finish.
      task?.cancel(false)
      task = null
    }
  }

  /**
   * Runs on the caller's thread. It also appends to the history and moves the CPU baseline, so the
   * next scheduled CPU figure covers a shorter interval.
   */
  fun measureNow(context: Context): HealthSample {
    val app = context.applicationContext
    sample(app)
    return latest
  }

  @Synchronized
  private fun sample(context: Context) {
    val now = SystemClock.elapsedRealtime()
    val cpu = Process.getElapsedCpuTime()
    val cpuPercent =
        if (previousWall == 0L) null
        else {
          CapacityPolicy.cpuPercent(
              cpuMs = cpu - previousCpu,
              wallMs = now - previousWall,
              cores = Runtime.getRuntime().availableProcessors())
        }
    previousCpu = cpu
    previousWall = now

    val activityManager = context.getSystemService(ActivityManager::class.java)
    val memory = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memory)
    val appMemory = Debug.MemoryInfo()
    Debug.getMemoryInfo(appMemory)

    // Reads the sticky battery broadcast without registering a receiver.
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val battery = context.getSystemService(BatteryManager::class.java)
    val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    val chargingNow =
        status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    // Non-positive charge counter values are treated as missing.
    val charge = sampleProperty(battery, BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)?.takeIf { it > 0L }
    val currentMicroAmps = sampleProperty(battery, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
    // Converts microamps to milliamps; -250000 µA becomes -250.0 mA.
    val currentMilliAmps = currentMicroAmps?.let { it / 1_000.0 }
    // EXTRA_VOLTAGE is in millivolts, so 3850 becomes 3.85 V.
    val voltage = intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)?.takeIf { it > 0 }?.let { it / 1_000.0 }
    val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)?.takeIf { it >= 0 }
    val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)?.takeIf { it > 0 }
    val estimate = batteryEstimator.sample(now, charge, chargingNow)
    // totalPss is in kilobytes, so dividing by 1024 gives megabytes.
    val memoryMb = appMemory.totalPss / 1024.0
    val diskFreeMb = StatFs(context.noBackupFilesDir.path).availableBytes / 1_048_576.0
    val ramFreeMb = memory.availMem / 1_048_576.0
    val lowMemory = memory.lowMemory

    val health = HealthSample(
        elapsedMs = now,
        cpu = cpuPercent,
        appMemoryMb = memoryMb,
        availableMemoryMb = ramFreeMb,
        lowMemory = lowMemory,
        battery = if (level != null && scale != null) (level * 100.0 / scale) else null,
        charging = chargingNow,
        batteryCelsius =
            intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)?.takeIf {
              // Int.MIN_VALUE marks a missing extra. The value is in tenths of a degree, so 312
              // becomes 31.2 °C.
              it != Int.MIN_VALUE
            }?.let { it / 10.0 },
        currentMa = currentMilliAmps,
powerWatts = if (currentMilliAmps != null && voltage != null) -currentMilliAmps * voltage / 1000 else null,
        chargeUah = charge,
        thermal = if (Build.VERSION.SDK_INT >= 29) context.getSystemService(PowerManager::class.java).currentThermalStatus else null,
remainingHours = estimate.hours,
        freeStorageMb = diskFreeMb,
        batteryEstimate = estimate,
        systemMemoryUsedPercent = CapacityPolicy.memoryUsedPercent(memory.totalMem, memory.availMem))
    // latest is assigned before the history is trimmed.
    latest = health
    samples.addLast(health)
    // Trims the history to at most 180 entries, all within 360 s of now. At a 2 s period these
    // limits are about equal.
    while (
        samples.size > 180 ||
            (samples.isNotEmpty() && now - samples.first().elapsedMs > 360_000L)
    ) {
      samples.removeFirst()
    }
  }

  private fun sampleProperty(manager: BatteryManager, property: Int): Long? {
    // getIntProperty returns Int.MIN_VALUE when the property is unsupported, and that value is
    // mapped to null.
    val value = manager.getIntProperty(property)
    return value.takeIf { it != Int.MIN_VALUE }?.toLong()
  }
}

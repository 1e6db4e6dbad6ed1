/*
 * Runs audio monitoring as a foreground service. It starts, cools down, resumes and stops a
 * capture session while polling device health. A start request sets wanted and pendingStart. The
 * protectionTick runnable then calls checkProtection every two seconds. That call holds the start
 * until the hardware reading allows it, starts a session through sessionFactory, and later applies
 * the policy's reduce, pause and resume actions. Session callbacks are posted to the main handler
 * and dropped unless their captured generation is still current. sessionFinished either enters
 * COOLING or calls finishMonitoring, which resets the shared MonitorRuntime and ProtectionStatus
 * state and stops the service.
 */
package com.galbeno.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import com.galbeno.app.R
import com.galbeno.app.calibration.CalibrationSession
import com.galbeno.app.core.AudioLevelSnapshot
import com.galbeno.app.core.ProtectionPolicy
import com.galbeno.app.data.AppSettings
import com.galbeno.app.health.DeviceHealth
import com.galbeno.app.health.HardwareBenchmark
import com.galbeno.app.health.HealthSample
import com.galbeno.app.location.LocationSettings
import com.galbeno.app.location.LocationTracker
import com.galbeno.app.ml.InferenceMetrics
import com.galbeno.app.ml.ModelCatalog
import com.galbeno.app.ui.AppLanguage
import com.galbeno.app.ui.MainActivity

class MonitorService : Service() {
    companion object {
        const val ACTION_START = "com.galbeno.app.START"
        const val ACTION_STOP = "com.galbeno.app.STOP"
        /**
         * Sent when location settings change. It re-enters the foreground so the service type
         * matches the new location mode.
         */
        const val ACTION_LOCATION_CHANGED = "com.galbeno.app.LOCATION_CHANGED"
        const val CHANNEL = "monitoring_v1"
        const val PROTECTION_CHANNEL = "active_protection_v1"
        private const val NOTIFICATION_ID = 1701
        const val PROTECTION_NOTIFICATION_ID = 1703
        /**
         * One hour in milliseconds. renewWakeLock reacquires the lock every 30 minutes, so a
         * running session keeps it without a gap.
         */
        private const val WAKELOCK_TIMEOUT_MS = 3_600_000L
        /**
         * While monitoring is wanted, checkProtection runs every 2 seconds, including during
         * COOLING.
         */
        private const val PROTECTION_TICK_MS = 2_000L

        /**
         * Called from every onCreate. createNotificationChannel accepts an existing channel id, so
         * repeated calls do not add channels.
         */
        fun ensureChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    AppLanguage.text(context, "channel_title"),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = AppLanguage.text(context, "channel_description")
                    // The status channel is silent and low importance because its notification is
                    // rewritten on many ticks.
                    setSound(null, null)
                    enableVibration(false)
                },
            )
            // High importance, because alert() uses this channel for protection notices that
            // should be seen.
            manager.createNotificationChannel(
                NotificationChannel(
                    PROTECTION_CHANNEL,
                    AppLanguage.text(context, "protection_title"),
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = AppLanguage.text(context, "protection_channel_description") },
            )
        }
    }

    /**
     * Ticks, renewals and every session callback run through this main-looper handler, so the
     * flags below are changed on one thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var session: MonitoringControl? = null
    private var location: LocationTracker? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Incremented by each startSession. Callbacks compare their captured value with it and ignore
     * themselves once a newer session exists.
     */
    private var generation = 0
    private var destroyed = false
    /**
     * True from an accepted start until stop, error or finish. Cooling does not clear it, because
     * monitoring is still wanted.
     */
    private var wanted = false
    /**
     * True only on the instance that accepted ACTION_START. Only that instance may reset the
     * shared runtime state.
     */
    private var ownsRuntime = false
    /**
     * True between requestProtectionPause and the finished callback that turns the stop into a
     * cooldown.
     */
    private var pauseRequested = false
    /**
     * Set on RESUME and cleared by the first MONITORING status, which triggers the one "resumed"
     * alert.
     */
    private var resumedFromProtection = false
    /**
     * Limits the "too hot to start" alert to once per deferred start.
     */
    private var startWaitNotified = false
    private var policy = ProtectionPolicy()
    /**
     * The user's model selection at start. A resume uses it when neither the policy nor the
     * settings require the lightest model.
     */
    private var originalModels: Set<String> = emptySet()
    /**
     * Non-null while a requested start is still waiting for checkProtection to allow it.
     */
    private var pendingStart: Set<String>? = null
    // Tests replace this factory to drive the protection logic without a real capture session.
    internal var sessionFactory: (LocationTracker, Set<String>, SessionCallbacks) -> MonitoringControl =
        { tracker, ids, callbacks ->
            MonitoringSession(
                applicationContext,
                tracker,
                callbacks.status,
                callbacks.saved,
                callbacks.error,
                callbacks.finished,
                ids,
                callbacks.reduced,
                callbacks.protectionPause,
            )
        }
    /**
     * Both suppliers are replaceable, so checkProtection can run against a chosen clock and health
     * sample.
     */
    internal var elapsedRealtime: (() -> Long) = SystemClock::elapsedRealtime
    internal var healthSnapshot: (() -> HealthSample) = { DeviceHealth.latest }
    /**
     * Reacquiring a non-reference-counted lock renews its timeout. Rescheduling stops once the
     * session is gone or the service is destroyed.
     */
    private val renewWakeLock = object : Runnable {
        override fun run() {
            if (session != null && !destroyed) {
                wakeLock?.acquire(WAKELOCK_TIMEOUT_MS)
                main.postDelayed(this, WAKELOCK_TIMEOUT_MS / 2)
            }
        }
    }
    private val protectionTick = object : Runnable {
        override fun run() {
            if (!wanted || destroyed) return
            checkProtection(elapsedRealtime(), healthSnapshot())
            // checkProtection can clear wanted, through startFailed or an error path. The tick is
            // therefore rescheduled only if wanted survived the check.
            if (wanted) main.postDelayed(this, PROTECTION_TICK_MS)
        }
    }

    private fun t(key: String, vararg args: Any): String =
        AppLanguage.text(this, key, *args)

    override fun onCreate() {
        super.onCreate()
        // The channels must exist before enterForeground posts a notification on them.
        ensureChannel(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service with a
     * null intent after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After onDestroy, intents are ignored so no new work begins on a dead instance.
        if (destroyed) return START_NOT_STICKY
        if (intent?.action == ACTION_LOCATION_CHANGED) {
            if (wanted) {
                try {
                    enterForeground(MonitorRuntime.status)
                    // Tracking restarts only while a session runs and no protection pause is
                    // pending. During cooling or a deferred start, the tracker does not exist.
                    if (session != null && !pauseRequested) location?.start()
                } catch (error: Exception) {
                    // Any failure ends monitoring with a location error. If a session exists, its
                    // finished callback completes the shutdown; otherwise finishMonitoring runs at
                    // once.
                    location?.stop()
                    MonitorRuntime.lastError = t("location_mode_error", AppLanguage.errorDetail(this, error))
                    wanted = false
                    session?.stop("location_mode_error") ?: finishMonitoring()
                }
            }
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_STOP) {
            // An instance that never accepted a start leaves the shared state alone and only stops
            // itself.
            if (!ownsRuntime) {
                stopSelf()
                return START_NOT_STICKY
            }
            wanted = false
            pauseRequested = false
            main.removeCallbacks(protectionTick)
            // With a session, stopping is asynchronous. The finished callback reaches
            // sessionFinished, and because wanted is now false it calls finishMonitoring.
            if (session != null) {
                MonitorRuntime.phase = MonitorRuntime.Phase.STOPPING
                MonitorRuntime.status = t("stopping")
                updateNotification(MonitorRuntime.status)
                session?.stop()
            } else {
                finishMonitoring()
            }
            return START_NOT_STICKY
        }
        // Only ACTION_START is accepted here. A repeated start while monitoring is wanted or a
        // session exists is ignored.
        if (intent?.action != ACTION_START || wanted || session != null) {
            return START_NOT_STICKY
        }
        // If another instance owns the runtime, or a benchmark or calibration is busy, the start
        // is refused. ownsRuntime stays false, so the other owner's state is not reset.
        if (MonitorRuntime.active || HardwareBenchmark.running || CalibrationSession.busy) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Set before the try block so that startFailed can reach finishMonitoring and clean up.
        ownsRuntime = true
        try {
            // The service enters the foreground before the slower setup runs.
            enterForeground(t("preparing"))
            wanted = true
            pauseRequested = false
            policy = ProtectionPolicy()
            ProtectionStatus.clear()
            originalModels = AppSettings(this).selectedModels
            MonitorRuntime.lastError = null
            getSharedPreferences("state", MODE_PRIVATE).edit().remove("last_error").apply()
            // Paired with DeviceHealth.release("protection") in finishMonitoring.
            DeviceHealth.acquire(this, "protection")
            // A non-null pendingStart sends the next checkProtection call through the
            // deferred-start branch.
            pendingStart = originalModels
            startWaitNotified = false
            MonitorRuntime.phase = MonitorRuntime.Phase.PREPARING
            // Checks once immediately, so a safe device starts without waiting the first 2
            // seconds, and then starts the periodic tick.
            checkProtection(elapsedRealtime(), healthSnapshot())
            main.post(protectionTick)
        } catch (error: Throwable) {
            startFailed(error)
        }
        return START_NOT_STICKY
    }

    /**
     * Used both for the first start and for every RESUME. Each call builds a fresh tracker, wake
     * lock and session.
     */
    private fun startSession(models: Set<String>) {
        MonitorRuntime.phase = MonitorRuntime.Phase.PREPARING
        MonitorRuntime.status = t("preparing")
        MonitorRuntime.samples = 0
        MonitorRuntime.pending = 0
        MonitorRuntime.rejectedEvents = 0
        MonitorRuntime.microphoneSilenced = false
        MonitorRuntime.audioLevels = AudioLevelSnapshot()
        MonitorRuntime.batear = null

        location = LocationTracker(applicationContext).also { it.start() }
        val power = getSystemService(PowerManager::class.java)
        // Non-reference-counted, so renewals need no matching releases and the single release in
        // releaseCaptureResources frees it.
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AvaBan:monitoring").apply {
            setReferenceCounted(false)
            acquire(WAKELOCK_TIMEOUT_MS)
        }
        // Half of the timeout, 1,800,000 ms, so the renewal always happens before the lock
        // expires.
        main.postDelayed(renewWakeLock, WAKELOCK_TIMEOUT_MS / 2)

        val localGeneration = ++generation
        val callbacks = SessionCallbacks(
            status = { value ->
                main.post {
                    // A stale or destroyed callback must not resurrect the
                    // foreground notification or update already-reset runtime state.
                    if (!destroyed && wanted && localGeneration == generation
                        && !pauseRequested && session != null
                    ) {
                        MonitorRuntime.status = value
                        if (resumedFromProtection &&
                            MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING
                        ) {
                            resumedFromProtection = false
                            alert(textWithProtection(t("protection_resumed")))
                        }
                        updateNotification(textWithProtection(value))
                    }
                }
            },
            saved = { label ->
                main.post {
                    // Unlike status, this path does not require wanted, so a save reported while
                    // stopping still updates the notification, except during a protection pause.
                    if (!destroyed && localGeneration == generation && !pauseRequested) {
                        updateNotification(textWithProtection(t("notification_saved", label)))
                    }
                }
            },
            error = { message ->
                main.post {
                    // Only records the error. Shutdown follows from the finished callback, where a
                    // non-null lastError makes sessionFinished call finishMonitoring.
                    if (!destroyed && localGeneration == generation) {
                        wanted = false
                        pauseRequested = false
                        MonitorRuntime.lastError = message
                        getSharedPreferences("state", MODE_PRIVATE).edit().putString("last_error", message).apply()
                    }
                }
            },
            finished = {
                main.post {
                    // There is no destroyed check here, so after onDestroy stops the session this
                    // callback still completes the runtime reset.
                    if (!ownsRuntime || session == null || localGeneration != generation) return@post
                    sessionFinished()
                }
            },
            reduced = {
                main.post {
                    if (destroyed || !wanted || pauseRequested ||
                        localGeneration != generation
                    ) return@post
                    // The session has confirmed it runs the lightest model, so the policy
                    // timestamps the reduction and the user gets one notice.
                    policy.confirmReduction(elapsedRealtime())
                    ProtectionStatus.reducing = false
                    ProtectionStatus.reduced = true
                    alert(
                        t(
                            "protection_reduced_notice",
                            ProtectionStatus.reasons(this, policy.reasons),
                            ModelCatalog.lightest.name,
                        ),
                    )
                    updateNotification(textWithProtection(MonitorRuntime.status))
                }
            },
            protectionPause = {
                main.post {
                    // The session itself asked for a cooldown. That request follows the same path
                    // as a policy PAUSE.
                    if (!destroyed && wanted && localGeneration == generation) requestProtectionPause()
                }
            },
        )
        // start() runs before the assignment, but its callbacks are posted to main, so they run
        // only after session is set.
        session = sessionFactory(location!!, models, callbacks).also { it.start() }
        updateNotification(textWithProtection(MonitorRuntime.status))
    }

    // Internal so tests can call it directly with a chosen time and health sample.
    internal fun checkProtection(now: Long, health: HealthSample) {
        // While a pause is in progress, no new action may be taken until the session reports that
        // it finished.
        if (!wanted || destroyed || pauseRequested) return
        // PAUSING, STOPPING and IDLE are skipped, so ticks during a transition do nothing.
        if (MonitorRuntime.phase !in setOf(
                MonitorRuntime.Phase.PREPARING,
                MonitorRuntime.Phase.MONITORING,
                MonitorRuntime.Phase.COOLING,
            )
        ) return
        val settings = AppSettings(this)
        val inference = InferenceMetrics.snapshot
        // inferenceBusy counts only in MONITORING after at least one cycle. For example, with
        // cadenceMs 1000, a cycleMs of 900 or more marks inference as behind.
        val reading = ProtectionPolicy.Reading(
            atMs = health.elapsedMs,
            thermal = health.thermal,
            batteryCelsius = health.batteryCelsius,
            cpuPercent = health.cpu,
            lowMemory = health.lowMemory,
            inferenceBusy = MonitorRuntime.phase == MonitorRuntime.Phase.MONITORING &&
                inference.cycles > 0 && inference.cycleMs >= inference.cadenceMs * 0.9,
            memoryPercent = health.systemMemoryUsedPercent,
        )
        // A requested start waits in PREPARING until the hardware is safe to start.
        val deferred = pendingStart
        if (deferred != null) {
            // The start waits only when both hardware and monitoring protection are on. Otherwise
            // it proceeds at once, whatever the reading.
            if (settings.protectHardware && settings.protectMonitoring &&
                !ProtectionPolicy.safeToStart(now, reading)
            ) {
                MonitorRuntime.status = t("protection_start_wait")
                updateNotification(MonitorRuntime.status)
                if (!startWaitNotified && ProtectionPolicy.hot(reading)) {
                    alert(MonitorRuntime.status)
                    startWaitNotified = true
                }
                return
            }
            // The start goes ahead, so the wait state is cleared before the policy picks the
            // initial model.
            pendingStart = null
            startWaitNotified = false
            // The fourth argument, which later carries the monitoring-protection setting, is false
            // here. Only a REDUCE_MODEL result changes how the session starts.
            val startAction = policy.tick(
                now,
                reading,
                settings.protectHardware && settings.protectModels,
                false,
            )
            val reduced = startAction == ProtectionPolicy.Action.REDUCE_MODEL
            if (reduced) ProtectionStatus.reducing = true
            try {
                // A reduced start runs only the lightest model and also asks the session to
                // reduce, so the reduced callback can confirm it.
                startSession(if (reduced) setOf(ModelCatalog.lightest.id) else deferred)
                if (reduced) session?.reduceModel()
            } catch (error: Throwable) {
                startFailed(error)
            }
            return
        }

        val action = policy.tick(
            now,
            reading,
            settings.protectHardware && settings.protectModels,
            settings.protectHardware && settings.protectMonitoring,
        )
        when (action) {
            ProtectionPolicy.Action.REDUCE_MODEL -> {
                // The notification shows "reducing" until the session's reduced callback confirms
                // the switch.
                ProtectionStatus.reducing = true
                session?.reduceModel()
                updateNotification(t("protection_reducing"))
            }
            ProtectionPolicy.Action.PAUSE -> requestProtectionPause()
            ProtectionPolicy.Action.RESUME -> {
                // Zero clears the cooldown countdown before the new session starts.
                ProtectionStatus.pauseUntilMs = 0
                resumedFromProtection = true
                try {
                    // The lightest model is used if the policy already reduced, or if model
                    // protection is on. For example, with protectHardware and protectModels set, a
                    // user selection of two models resumes with only the lightest.
                    val models = if (policy.reduced ||
                        (settings.protectHardware && settings.protectModels)
                    ) {
                        setOf(ModelCatalog.lightest.id)
                    } else {
                        originalModels
                    }
                    // This also holds when the user's original selection was exactly the lightest
                    // model.
                    if (models == setOf(ModelCatalog.lightest.id)) {
                        // Resuming with the lightest model counts as a confirmed reduction.
                        policy.confirmReduction(now)
                        ProtectionStatus.reduced = true
                    }
                    startSession(models)
                } catch (error: Throwable) {
                    startFailed(error)
                }
            }
            ProtectionPolicy.Action.NONE -> {
                // During cooling, the countdown text is refreshed on each 2-second tick.
                if (MonitorRuntime.phase == MonitorRuntime.Phase.COOLING) {
                    MonitorRuntime.status = ProtectionStatus.text(this, now)
                    updateNotification(MonitorRuntime.status)
                }
            }
        }
    }

    private fun requestProtectionPause() {
        // Repeated pause requests are dropped. The cooldown itself begins only in sessionFinished,
        // once the stop has completed.
        if (pauseRequested || !wanted || destroyed) return
        pauseRequested = true
        MonitorRuntime.phase = MonitorRuntime.Phase.PAUSING
        MonitorRuntime.status = t("protection_pausing")
        updateNotification(MonitorRuntime.status)
        session?.stop("protection_cooldown")
    }

    private fun sessionFinished() {
        // Cleared first, so a later finished callback fails the session-null check, and
        // startFailed and finishMonitoring see no session.
        session = null
        releaseCaptureResources()
        // A pause becomes a cooldown only if it was requested and no error arrived. Any other
        // finish ends monitoring.
        if (wanted && pauseRequested && MonitorRuntime.lastError == null) {
            pauseRequested = false
            policy.confirmPause(elapsedRealtime())
            ProtectionStatus.reducing = false
            ProtectionStatus.pauseUntilMs = policy.pauseUntilMs
            MonitorRuntime.phase = MonitorRuntime.Phase.COOLING
            MonitorRuntime.pending = 0
            // Resets the level display to silence, -90 dB and 24 empty bars, while no capture
            // runs.
            MonitorRuntime.rmsDb = -90.0
            MonitorRuntime.levelBars = FloatArray(24)
            MonitorRuntime.status = ProtectionStatus.text(this)
            updateNotification(MonitorRuntime.status)
            // The cooldown is announced only once the session has reported that it finished.
            alert(t("protection_paused_notice", ProtectionStatus.reasons(this, policy.reasons)))
        } else {
            finishMonitoring()
        }
    }

    /**
     * Persists the error so it survives a restart, then ends monitoring through the session if one
     * exists, or directly if not.
     */
    private fun startFailed(error: Throwable) {
        val message = t("start_error", AppLanguage.errorDetail(this, error))
        MonitorRuntime.lastError = message
        getSharedPreferences("state", MODE_PRIVATE).edit().putString("last_error", message).apply()
        wanted = false
        pauseRequested = false
        session?.stop("error") ?: finishMonitoring()
    }

    private fun textWithProtection(value: String): String {
        val protection = ProtectionStatus.text(this)
        // The protection text is appended after a middle-dot separator only when it is non-blank.
        return if (protection.isBlank()) value else "$value · $protection"
    }

    private fun enterForeground(value: String) {
        val notification = notification(value)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val manual = LocationSettings(this).manualEnabled
            // The location type is claimed only for live tracking: manual mode off, permission
            // granted and location enabled on the device.
            val liveLocation = !manual &&
                LocationTracker.hasPermission(this) && LocationTracker.deviceEnabled(this)
            // The microphone type is added from Android R on. On Q without live location, the type
            // is 0.
            val type = (
                if (liveLocation)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                else 0
                ) or (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                else 0
                )
            startForeground(NOTIFICATION_ID, notification, type)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Before Android 13 there is no runtime notification permission, so posting is always allowed.
     */
    private fun canNotify(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

    /**
     * Request codes 0 and 1 keep the open and stop PendingIntents distinct.
     */
    private fun openIntent(): PendingIntent = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE,
    )

    /**
     * The stop action comes back to onStartCommand as ACTION_STOP on whichever instance is
     * running.
     */
    private fun stopIntent(): PendingIntent = PendingIntent.getService(
        this,
        1,
        Intent(this, MonitorService::class.java).setAction(ACTION_STOP),
        PendingIntent.FLAG_IMMUTABLE,
    )

    private fun updateNotification(value: String) {
        // Without POST_NOTIFICATIONS the update is skipped and monitoring goes on.
        if (!canNotify()) return
        // Uses the foreground notification's id, so the ongoing notification is updated in place.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, notification(value))
    }

    /**
     * Uses a separate id and auto-cancels on tap. finishMonitoring cancels it when monitoring
     * ends.
     */
    private fun alert(value: String) {
        if (!canNotify()) return
        val notification = Notification.Builder(this, PROTECTION_CHANNEL)
            .setSmallIcon(R.drawable.ic_monitor)
            .setContentTitle(t("protection_title"))
            .setContentText(value)
            .setStyle(Notification.BigTextStyle().bigText(value))
            .setContentIntent(openIntent())
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_STATUS)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(Notification.Action.Builder(null, t("stop"), stopIntent()).build())
            .build()
        getSystemService(NotificationManager::class.java)
            .notify(PROTECTION_NOTIFICATION_ID, notification)
    }

    private fun notification(value: String): Notification {
        // During cooling or a pending pause, the title names protection instead of the location
        // mode.
        val title = if (MonitorRuntime.phase == MonitorRuntime.Phase.COOLING ||
            pauseRequested
        ) {
            t("protection_title")
        } else {
            t(
                if (LocationSettings(this).manualEnabled) {
                    "notification_manual"
                } else {
                    "notification_live"
                },
            )
        }
        // setOnlyAlertOnce keeps the frequent tick updates from sounding again after the first
        // post.
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_monitor)
            .setContentTitle(title)
            .setContentText(value)
            .setStyle(Notification.BigTextStyle().bigText(value))
            .setContentIntent(openIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .addAction(Notification.Action.Builder(null, t("stop"), stopIntent()).build())
            .build()
    }

    /**
     * Used for both a cooldown pause and a full stop. The foreground state and protectionTick are
     * left to the caller.
     */
    private fun releaseCaptureResources() {
        location?.stop()
        location = null
        main.removeCallbacks(renewWakeLock)
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
    }

    private fun finishMonitoring() {
        // A service instance that never owned the runtime must not reset its state.
        if (!ownsRuntime) return
        // Every flag and pending start is cleared before the shared state is reset, so queued
        // callbacks and ticks do nothing.
        wanted = false
        pauseRequested = false
        resumedFromProtection = false
        session = null
        pendingStart = null
        main.removeCallbacks(protectionTick)
        DeviceHealth.release("protection")
        releaseCaptureResources()
        ProtectionStatus.clear()
        MonitorRuntime.phase = MonitorRuntime.Phase.IDLE
        // After an abnormal stop, the idle status shows the last error instead of the idle text.
        MonitorRuntime.status = MonitorRuntime.lastError
            ?: t("idle")
        MonitorRuntime.pending = 0
        // Cleared before stopSelf, so a later STOP intent or finished callback on this instance
        // cannot run the reset again.
        ownsRuntime = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java).cancel(PROTECTION_NOTIFICATION_ID)
        val abnormalStop = MonitorRuntime.lastError
        // An abnormal stop is reported in its own notification.
        if (abnormalStop != null && !destroyed && canNotify()) {
            // Uses NOTIFICATION_ID + 1, so this notice is not removed along with the foreground
            // notification. It is skipped once the service is destroyed.
            getSystemService(NotificationManager::class.java).notify(
                NOTIFICATION_ID + 1,
                Notification.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_monitor)
                    .setContentTitle(t("notification_stopped"))
                    .setContentText(abnormalStop)
                    .setContentIntent(openIntent())
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .build()
            )
        }
        stopSelf()
    }

    override fun onDestroy() {
        // Set first, so posted callbacks other than finished, and the ticks, are dropped from here
        // on.
        destroyed = true
        wanted = false
        pauseRequested = false
        pendingStart = null
        main.removeCallbacks(protectionTick)
        // With a session, the reset finishes asynchronously through the finished callback. Without
        // one, it happens immediately.
        if (ownsRuntime) {
            if (session != null) {
                MonitorRuntime.phase = MonitorRuntime.Phase.STOPPING
                MonitorRuntime.status = t("stopping")
                session?.stop("service_destroyed")
            } else {
                finishMonitoring()
            }
        }
        super.onDestroy()
    }
}

/*
 * Turns periodic device readings into one action per tick: reduce the model, pause monitoring,
 * resume, or nothing. REDUCE_MODEL and PAUSE set waiting flags that only confirmReduction and
 * confirmPause clear. Until confirmPause is called, tick returns NONE. Heat, CPU, memory or busy
 * inference starts a pressure streak. With monitoring managed, a hot reading pauses at once and
 * lasting pressure pauses after PRESSURE_MS. After the COOLDOWN_MS pause, monitoring must also be
 * cool for RECOVERY_STABLE_MS before RESUME.
 */
package com.galbeno.app.core

class ProtectionPolicy {
    enum class Reason { HEAT, CPU, MEMORY, PROCESSING }
    enum class Action { NONE, REDUCE_MODEL, PAUSE, RESUME }

    data class Reading(
        val atMs: Long,
        val thermal: Int? = null,
        val batteryCelsius: Double? = null,
        val cpuPercent: Double? = null,
        val lowMemory: Boolean = false,
        val inferenceBusy: Boolean = false,
        val memoryPercent: Double? = null,
    )

    var reduced = false
        private set
    var pauseUntilMs = 0L
        private set
    var reasons: Set<Reason> = emptySet()
        private set
    /**
     * Start time of the current pressure streak, or null when there is none.
     */
    private var highSince: Long? = null
    /**
     * atMs of the last fresh reading, used to detect gaps that break the streak.
     */
    private var lastReading: Long? = null
    private var coolSince: Long? = null
    /**
     * While paused, coolSince marks the start of the current recovered run and coolReading its
     * latest reading.
     */
    private var coolReading: Long? = null
    private var awaitingReduction = false
    private var awaitingPause = false
    /**
     * Set on confirmation, so pressure after a reduction is timed from here.
     */
    private var reductionAt: Long? = null

    fun confirmReduction(now: Long) {
        reduced = true
        awaitingReduction = false
        reductionAt = now
    }

    fun confirmPause(now: Long) {
        awaitingPause = false
        awaitingReduction = false
        // Pausing clears every streak, so recovery is measured only from readings taken after the
        // pause.
        pauseUntilMs = now + COOLDOWN_MS
        highSince = null
        coolSince = null
        coolReading = null
    }

    fun tick(now: Long, r: Reading, manageModel: Boolean, manageMonitoring: Boolean): Action {
        // After PAUSE, nothing more is decided until the caller confirms it.
        if (awaitingPause) return Action.NONE
        if (pauseUntilMs > 0) {
            // A cool streak is broken only when the previous cool reading is too far from this one
            val coolStreakContinues = manageMonitoring &&
                recovered(now, r) &&
                coolReading?.let { (r.atMs - it) in 0..RECOVERY_STABLE_MS } != false
            // Example: coolReading at 1 000 and a recovered reading at 12 000 are 11 000 ms apart,
            // so coolSince restarts at 12 000.
            if (manageMonitoring) {
                if (recovered(now, r)) {
                    if (!coolStreakContinues) coolSince = null
                } else {
                    coolSince = null
                }
                if (recovered(now, r)) {
                    if (coolSince == null) coolSince = r.atMs
                    coolReading = r.atMs
                } else {
                    coolReading = null
                }
            }
            if (now < pauseUntilMs) return Action.NONE
            // coolSince must be at least 10 s old. With coolSince 100 000 and atMs 108 000 it
            // keeps waiting, and a null coolSince also waits.
            if (manageMonitoring && (!recovered(now, r) || coolSince?.let { r.atMs - it < RECOVERY_STABLE_MS } != false)) {
                return Action.NONE
            }
            pauseUntilMs = 0
            highSince = null
            lastReading = null
            reasons = emptySet()
            coolSince = null
            coolReading = null
            return Action.RESUME
        }

        val current = fresh(now, r)
        // A gap of over 10 s since the last fresh reading, or a reading older than it, restarts
        // the pressure streak.
        if (!current || lastReading?.let { r.atMs - it > RECOVERY_STABLE_MS || r.atMs < it } == true) {
            highSince = null
        }
        if (current) lastReading = r.atMs
        if (!current || !(manageModel || manageMonitoring)) {
            highSince = null
            return Action.NONE
        }

        val reasons = buildSet {
            // Heat is thermal status 2 or more, otherwise a battery at 42 °C or hotter. Values
            // outside the accepted ranges count as missing.
            if ((thermal(r) ?: 0) >= 2) add(Reason.HEAT) else if ((battery(r) ?: 0.0) >= 42.0) add(Reason.HEAT)
            r.cpuPercent?.takeIf { it.isFinite() && it in 0.0..100.0 && it > CPU_THRESHOLD }?.let { add(Reason.CPU) }
            if (r.lowMemory) add(Reason.MEMORY)
            else r.memoryPercent?.takeIf { it.isFinite() && it in 0.0..100.0 && it > MEMORY_THRESHOLD }?.let { add(Reason.MEMORY) }
            if (r.inferenceBusy) add(Reason.PROCESSING)
        }
        if (reasons.isEmpty()) {
            highSince = null
            return Action.NONE
        }
        this.reasons = reasons
        val started = highSince ?: now.also { highSince = it }
        val isHot = hot(r)
        // A hot reading pauses even while a model reduction is still unconfirmed.
        if (manageMonitoring && isHot) return pause()
        if (manageModel && !reduced && !awaitingReduction) {
            awaitingReduction = true
            return Action.REDUCE_MODEL
        }
        val reductionPending = manageModel && awaitingReduction
        if (!manageMonitoring || reductionPending) return Action.NONE
        // After a confirmed reduction the clock counts from the later of the streak start and the
        // reduction: a streak from minute 0 reduced at minute 4 pauses at minute 14.
        val pressureSince = if (manageModel && reduced) reductionAt ?: started else started
        return if (now - maxOf(started, pressureSince) >= PRESSURE_MS) pause() else Action.NONE
    }

    private fun pause(): Action {
        awaitingPause = true
        return Action.PAUSE
    }

    companion object {
        const val PRESSURE_MS = 10 * 60_000L
        const val COOLDOWN_MS = 5 * 60_000L
        const val RECOVERY_STABLE_MS = 10_000L
        const val CPU_THRESHOLD = 70.0
        const val MEMORY_THRESHOLD = 70.0
        /**
         * Future timestamps and readings over 10 s old are never fresh.
         */
        fun fresh(now: Long, r: Reading) = r.atMs > 0 && now - r.atMs in 0..RECOVERY_STABLE_MS
        private fun thermal(r: Reading) = r.thermal?.takeIf { it in 0..6 }
        private fun battery(r: Reading) = r.batteryCelsius?.takeIf { it.isFinite() && it in -30.0..80.0 }
        fun heatKnown(r: Reading) = thermal(r) != null || battery(r) != null
        fun hot(r: Reading) = (thermal(r) ?: 0) >= 3 || (battery(r) ?: 0.0) >= 45.0
        fun safeToStart(now: Long, r: Reading) = fresh(now, r) && heatKnown(r) && !hot(r)
        /**
         * Recovery also needs a known heat source, and readings below both heat thresholds.
         */
        fun recovered(now: Long, r: Reading) = fresh(now, r) && heatKnown(r) && (thermal(r) ?: 0) < 2 && (battery(r) ?: 0.0) < 42.0
    }
}

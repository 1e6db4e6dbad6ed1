/*
 * Drives the signed-out OTP screen. It validates phone, name and code locally, runs each server
 * call on a single worker thread and applies the result on the main looper. execute sets busy so
 * one call runs at a time, and each change ends by invoking observer so the UI can redraw. request
 * snapshots the number into pendingPhone, and verify uses that snapshot until the deadline from
 * the server receipt. After close, results are dropped and no new work starts.
 */
package com.galbeno.app.auth

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Screen-level OTP state machine for the signed-out surface.
 *
 * The pending phone snapshot is authoritative: editing [phone] afterward cannot change
 * which number is verified.
 */
internal class AuthScreenModel(
    val api: AuthApi,
    private val session: AuthSession,
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(),
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // Worker results are posted here, so success and failure handlers change state on the main
    // thread.
    private val main = Handler(Looper.getMainLooper())

    var phone = ""
    var name = ""
    var code = ""
    var purpose = "login"
    // A string key that failures replace with the AuthFailure key, or with auth_server_error for
    // any other exception.
    var status = "auth_intro"
        private set
    var busy = false
        private set
    var account: Account? = null
        private set
    // Both deadlines are in the now clock's milliseconds, which is elapsedRealtime by default, so
    // wall-clock changes do not move them.
    var expiresAt = 0L
    var retryAt = 0L
    var pendingPhone: String? = null
    var observer: (() -> Unit)? = null
    private var closed = false

    /** Seconds remaining before another request is accepted, from a monotonic clock. */
    val retrySeconds: Int
        get() = ((retryAt - now() + 999L) / 1000L).coerceIn(0, 3_600).toInt()

    /** Whether a requested code is pending and has not yet expired. */
    val canVerify: Boolean
        get() = pendingPhone != null && now() < expiresAt

    /** Restores a saved session, if any. */
    fun restore() {
        execute({ session.restore() }) {
            account = it
            status = if (it == null) "auth_intro" else "auth_signed_in"
        }
    }

    fun switchPurpose() {
        if (busy) return
        purpose = if (purpose == "login") "register" else "login"
        // Switching purpose also discards any pending code, because editPhone clears the snapshot.
        editPhone()
    }

    /** Returns from the code entry state to the phone input without leaving sign-in. */
    fun editPhone() {
        if (busy) return
        pendingPhone = null
        code = ""
        expiresAt = 0L
        status = "auth_intro"
        observer?.invoke()
    }

    fun request(startRetriever: () -> Boolean) {
        if (busy) return
        val normalizedPhone =
            AuthInput.phone(phone) ?: return fail("auth_invalid_phone")
        if (purpose == "register" && (name.trim().isEmpty() || name.length > 100)) {
            return fail("auth_invalid_name")
        }
        // retrySeconds rounds up: 1500 ms left gives 2, 1 ms gives 1, and a passed deadline gives
        // 0.
        if (retrySeconds > 0) return fail("auth_rate_limited")
        phone = normalizedPhone
        pendingPhone = normalizedPhone
        code = ""
        // Provisional deadlines until the server's receipt arrives.
        expiresAt = now() + 5 * 60 * 1_000L
        retryAt = now() + 60_000L
        // Captured before the worker runs, so a later purpose switch cannot change this request.
        val verificationPurpose = purpose
        execute({
            // startRetriever runs on the worker before the request, and its result chooses the
            // status afterward.
            Pair(startRetriever(), api.request(normalizedPhone, verificationPurpose))
        }) { (retrieverAccepted, otpReceipt) ->
            expiresAt = now() + otpReceipt.expiresIn * 1_000L
            retryAt = now() + otpReceipt.retryAfter * 1_000L
            status =
                when {
                    // An SMS accepted while the request was in flight has already filled the code,
                    // so that state wins.
                    code.isNotEmpty() -> "auth_autofilled"
                    retrieverAccepted -> "auth_code_sent"
                    else -> "auth_manual_hint"
                }
        }
    }

    fun acceptSms(value: String?) {
        // A null message means retrieval produced nothing, so the user is pointed to manual entry.
        if (closed || !canVerify) return
        if (value == null) {
            status = "auth_manual_hint"
            observer?.invoke()
            return
        }
        // A message that is not a six-digit code is dropped without changing status.
        AuthInput.code(value)?.let {
            code = it
            status = "auth_autofilled"
            observer?.invoke()
        }
    }

    fun verify() {
        if (busy) return
        // The verified phone is the snapshot from request, not the editable phone field.
        val requestedPhone = pendingPhone ?: return fail("auth_request_first")
        if (!canVerify) return fail("auth_invalid_code")
        val acceptedCode = AuthInput.code(code) ?: return fail("auth_invalid_code")
        val verificationPurpose = purpose
        val verificationName = name.trim()
        execute({
            session.verify(requestedPhone, acceptedCode, verificationPurpose, verificationName)
        }) {
            account = it
            code = ""
            pendingPhone = null
            expiresAt = 0L
            status = "auth_signed_in"
        }
    }

    fun refreshAccount() {
        execute({ session.me() }) {
            account = it
            status = "auth_signed_in"
        }
    }

    // If logout fails, the account is kept unless the failure key clears it below.
    fun logout() {
        execute({
            session.logout()
        }) {
            account = null
            code = ""
            pendingPhone = null
            expiresAt = 0L
            purpose = "login"
            status = "auth_signed_out"
        }
    }

    // Results still in flight are discarded, and the worker accepts no new tasks.
    fun close() {
        closed = true
        observer = null
        code = ""
        worker.shutdown()
    }

    private fun <T> execute(
        work: () -> T,
        success: (T) -> Unit,
    ) {
        // A call made while another is running is ignored, not queued.
        if (busy || closed) return
        busy = true
        observer?.invoke()
        worker.execute {
            // runCatching turns any exception from the work into a failure handled on the main
            // thread.
            val result = runCatching(work)
            main.post {
                // Once closed, busy stays set and the observer is not invoked.
                if (closed) return@post
                busy = false
                result
                    .onSuccess(success)
                    .onFailure { error ->
                        status = (error as? AuthFailure)?.key ?: "auth_server_error"
                        // These two keys clear the account, so the screen no longer shows a
                        // signed-in user.
                        if (status == "auth_session_expired" || status == "auth_storage_error") {
                            account = null
                        }
                    }
                observer?.invoke()
            }
        }
    }

    private fun fail(key: String) {
        status = key
        observer?.invoke()
    }
}

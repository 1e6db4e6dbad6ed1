package com.galbeno.app.auth

import android.os.SystemClock

/** The refresh token is the only credential persisted on the device. */
class AuthSession internal constructor(
    private val api: AuthApi,
    private val store: RefreshStore,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private var current: AuthTokens? = null
    private var expiresAt = 0L

    /** Rotates a persisted refresh token when no session is in memory, or returns null when none is stored. */
    @Synchronized fun restore(): Account? =
        if (current != null) me() else store.read()?.let { rotate(it).account }

    /** Installs verified tokens. Persistence failure leaves the session unauthenticated. */
    @Synchronized fun verify(
        phone: String, code: String, purpose: String, name: String,
    ): Account = save(api.verify(phone, code, purpose, name)).account

    /** Rotates before an expired access token is used, and once more if the server rejects it. */
    @Synchronized fun me(): Account {
        var tokens = current ?: return restore() ?: throw AuthFailure("auth_session_expired")
        if (now() >= expiresAt) tokens = rotate(tokens.refresh)
        return try {
            api.me(tokens.access)
        } catch (failure: AuthFailure) {
            // Only an expired access token earns one rotation and retry. Any other failure
            // propagates unchanged.
            if (failure.key != "auth_session_expired") throw failure
            val rotated = rotate(tokens.refresh)
            try {
                api.me(rotated.access)
            } catch (again: AuthFailure) {
                if (again.key == "auth_session_expired") clear()
                throw again
            }
        }
    }

    /** Revokes the refresh token at the server, then clears the local session. */
    @Synchronized fun logout() {
        (current?.refresh ?: store.read())?.let(api::logout)
        clear()
    }

    private fun rotate(refresh: String): AuthTokens = try {
        save(api.refresh(refresh))
    } catch (failure: AuthFailure) {
        // Only a rejected token wipes storage. Network or server errors keep it for a later retry.
        if (failure.key == "auth_session_expired") clear()
        throw failure
    }

    // The refresh token is persisted before the tokens are installed, so an unsaved session never
    // stays in memory.
    private fun save(tokens: AuthTokens): AuthTokens {
        try {
            store.write(tokens.refresh)
        } catch (cause: Exception) {
            current = null
            expiresAt = 0L
            runCatching { store.clear() }
            // Best-effort revocation, since the token could not be stored. The original write
            // error is rethrown.
            runCatching { api.logout(tokens.refresh) }
            throw cause
        }
        current = tokens
        // Lifetime is clamped to 1..300 s, less a 15 s margin, floored at 0. For example, 300
        // gives now + 285 000 ms, while 10 gives now, which rotates before every use.
        expiresAt = now() + (tokens.expiresIn.coerceIn(1, 300) - 15).coerceAtLeast(0) * 1_000L
        return tokens
    }

    private fun clear() {
        current = null; expiresAt = 0L; store.clear()
    }
}

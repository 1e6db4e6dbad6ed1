/*
 * Declares the server calls the auth flow makes: request an OTP, verify it into tokens, refresh
 * tokens, fetch the account and log out.
 */
package com.galbeno.app.auth

import org.json.JSONException
import java.net.URISyntaxException

/**
 * The server surface the auth flow needs.
 */
internal interface AuthApi {
    /**
     * AuthRuntime also keys the refresh store by this origin.
     */
    val origin: String

    fun request(phone: String, purpose: String): OtpReceipt

    fun verify(
        phone: String,
        code: String,
        purpose: String,
        name: String,
    ): AuthTokens

    fun refresh(token: String): AuthTokens

    @Throws(AuthFailure::class, URISyntaxException::class, JSONException::class)
    fun me(token: String): Account

    fun logout(token: String)
}

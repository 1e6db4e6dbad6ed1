/*
 * Sends the auth requests as JSON over HttpURLConnection to the configured origin's /api/v1 paths,
 * returning the parsed response object or throwing an AuthFailure carrying a message key. The init
 * block checks the origin and locale once, and every public method then goes through call.
 * Responses that issue tokens are unpacked by tokens. The locale supplier is read again on each
 * request, for both headers and bodies.
 */
package com.galbeno.app.auth

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject

/** HTTP transport for the auth endpoints, limited to the production origin or a local development server. */
internal class HttpAuthApi internal constructor(
    override val origin: String,
    private val locale: () -> String,
    development: Boolean,
    private val connection: (URI) -> HttpURLConnection = { it.toURL().openConnection() as HttpURLConnection },
) : AuthApi {
    init {
        // Rejecting user info, a query, a fragment or any path keeps "$origin/api/v1$path" under
        // the origin; for example, an origin with a trailing "/" has path "/" and fails.
        val uri = URI(origin)
        require(
            uri.rawUserInfo == null && uri.rawQuery == null &&
                uri.rawFragment == null && uri.rawPath.isNullOrEmpty(),
        )
        // Because && binds tighter than ||, https needs only the production host with no explicit
        // port, while http also needs development true, a loopback or emulator host, and port
        // 8080.
        require(
            uri.scheme == "https" && uri.host == "service.example" && uri.port == -1 ||
                development && uri.scheme == "http" &&
                uri.host in listOf("127.0.0.1", "localhost", "10.0.2.2") &&
                uri.port == 8080,
        )
        // The locale is checked only here; values the supplier returns later are not checked
        // again.
        require(locale() in listOf("fa", "ar", "en"))
    }

    constructor(
        origin: String,
        locale: String,
        development: Boolean,
        connection: (URI) -> HttpURLConnection = { it.toURL().openConnection() as HttpURLConnection },
    ) : this(origin, { locale }, development, connection)

    override fun request(phone: String, purpose: String): OtpReceipt = call(
        "/auth/otp/request",
        JSONObject().put("identity", phone).put("purpose", purpose).put("locale", locale()),
    ).run {
        // Server values are clamped, so an expires_in of 0 becomes 1 and a retry_after of 7200
        // becomes 3600.
        OtpReceipt(getInt("expires_in").coerceIn(1, 300), getInt("retry_after").coerceIn(1, 3_600))
    }

    override fun verify(
        phone: String, code: String, purpose: String, name: String,
    ): AuthTokens {
        require(purpose in listOf("register", "login"))
        val body = JSONObject().put("identity", phone).put("code", code)
        // Only registration sends the name and locale; login sends just the identity and the code.
        if (purpose == "register") body.put("name", name).put("locale", locale())
        return tokens(call(if (purpose == "register") "/auth/register" else "/auth/login/otp", body))
    }

    override fun refresh(token: String): AuthTokens =
        tokens(call("/auth/refresh", JSONObject().put("refresh_token", token)))

    override fun me(token: String): Account = Account.from(call("/me", token = token))

    override fun logout(token: String) {
        call("/auth/logout", JSONObject().put("refresh_token", token))
    }

    private fun tokens(json: JSONObject): AuthTokens {
        // A token type other than Bearer throws IllegalArgumentException rather than AuthFailure.
        require(json.getString("token_type") == "Bearer")
        val access = json.getString("access_token")
        val refresh = json.getString("refresh_token")
        val expiresIn = json.getInt("expires_in")
        val account = Account.from(json.getJSONObject("user"))
        return AuthTokens(access, refresh, expiresIn, account)
    }

    private fun call(path: String, body: JSONObject? = null, token: String? = null): JSONObject {
        val connection = connection(URI("$origin/api/v1$path"))
        try {
            connection.apply {
                // Redirects are not followed, so a 3xx status falls through to auth_server_error.
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 15_000
                // A null body selects GET, which only me uses.
                requestMethod = if (body == null) "GET" else "POST"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Accept-Language", locale())
                setRequestProperty("Cache-Control", "no-store")
                useCaches = false
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
            }
            body?.let {
                val bytes = it.toString().toByteArray()
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output -> output.write(bytes) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A missing error stream gives an empty body, which fails to parse and leaves json
            // null.
            val bytes = stream?.use { it.readBytesBounded(64 * 1024) } ?: ByteArray(0)
            val json = runCatching { JSONObject(String(bytes)) }.getOrNull()
            if (status !in 200..299) {
                val code = json?.optJSONObject("error")?.optString("code")
                // The order matters: 429 wins over any error code, and server codes come before
                // the status fallbacks, so a 401 with invalid_credentials maps to auth_no_account,
                // not auth_session_expired.
                throw AuthFailure(
                    when {
                        status == 429 -> "auth_rate_limited"
                        code == "invalid_otp" -> "auth_invalid_code"
                        code == "invalid_credentials" -> "auth_no_account"
                        status == 401 || status == 403 -> "auth_session_expired"
                        status == 409 -> "auth_account_exists"
                        status in 400..499 -> "auth_invalid_input"
                        else -> "auth_server_error"
                    },
                )
            }
            // A 2xx response whose body does not parse becomes auth_server_error.
            return json ?: throw AuthFailure("auth_server_error")
        } catch (failure: IOException) {
            throw AuthFailure("auth_network_error")
        } finally {
            // The connection is disconnected on every path, including thrown failures.
            connection.disconnect()
        }
    }
}

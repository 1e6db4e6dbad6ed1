// Stands in for the account (sign-in) server at BuildConfig.AUTH_ORIGIN, which does not exist here:
// the protocol auth/HttpAuthApi.kt speaks, with accounts, six-digit codes and tokens held in memory.
// Each code it "sends" is printed (and kept in [outbox]) as the SMS auth/AuthInput.kt reads.
// Start by hand: see README.md ("Stand-ins").
package com.galbeno.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class AccountServer(
    port: Int = 8080,
    /** The app's 11-character SMS Retriever hash, the second line of each SMS. */
    private val appHash: String = "AvaBanDebug",
    /** Milliseconds, for code and token lifetimes and the wait between codes. */
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private class Code(val value: String, val purpose: String, val expiresAt: Long)

    private class Grant(val phone: String, val family: String, val expiresAt: Long)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val accounts = HashMap<String, JSONObject>()
    private val codes = HashMap<String, Code>()
    private val sentAt = HashMap<String, Long>()
    private val access = HashMap<String, Grant>()
    private val refresh = HashMap<String, Grant>()
    private val live = HashSet<String>()

    /** Every SMS sent, oldest first. */
    val outbox = CopyOnWriteArrayList<String>()

    fun start() = apply {
        // Requests are handled one at a time, on the server's own thread.
        server.createContext("/", ::handle)
        server.start()
    }

    fun stop() = server.stop(0)

    private class Refused(val status: Int, val code: String) : Exception(code)

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (refused: Refused) {
            refused.status to JSONObject().put("error", JSONObject().put("code", refused.code))
        } catch (bad: Exception) {
            400 to JSONObject().put("error", JSONObject().put("code", "invalid_request"))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path == "/api/v1/me") {
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val grant = access[token]?.takeIf { clock() < it.expiresAt && it.family in live }
                ?: throw Refused(401, "invalid_token")
            return accounts.getValue(grant.phone)
        }
        if (exchange.requestMethod != "POST") throw Refused(404, "not_found")
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        return when (path) {
            "/api/v1/auth/otp/request" -> send(body.getString("identity"), body.getString("purpose"))
            "/api/v1/auth/login/otp" -> {
                val phone = take(body, "login")
                if (phone !in accounts) throw Refused(401, "invalid_credentials")
                tokens(phone, UUID.randomUUID().toString())
            }
            "/api/v1/auth/register" -> {
                val name = body.getString("name").trim().takeIf { it.isNotEmpty() && it.length <= 100 }
                    ?: throw Refused(400, "invalid_name")
                val phone = take(body, "register")
                if (phone in accounts) throw Refused(409, "account_exists")
                accounts[phone] = JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("phone", phone)
                tokens(phone, UUID.randomUUID().toString())
            }
            "/api/v1/auth/refresh" -> {
                // Each refresh token works once: the pair is replaced within the same sign-in.
                val grant = refresh.remove(body.getString("refresh_token"))?.takeIf { it.family in live }
                    ?: throw Refused(401, "invalid_token")
                tokens(grant.phone, grant.family)
            }
            "/api/v1/auth/logout" -> {
                // Ends the whole sign-in: its refresh token and every access token issued with it.
                refresh.remove(body.getString("refresh_token"))?.let { live.remove(it.family) }
                JSONObject()
            }
            else -> throw Refused(404, "not_found")
        }
    }

    private fun send(phone: String, purpose: String): JSONObject {
        if (!phone.matches(Regex("\\+[1-9][0-9]{7,14}")) || purpose !in listOf("login", "register")) {
            throw Refused(400, "invalid_request")
        }
        sentAt[phone]?.let { if (clock() < it + RETRY_AFTER * 1_000L) throw Refused(429, "rate_limited") }
        val code = String.format("%06d", random.nextInt(1_000_000))
        codes[phone] = Code(code, purpose, clock() + EXPIRES_IN * 1_000L)
        sentAt[phone] = clock()
        val sms = "<#> Nimbus verification code: $code\n$appHash\n@nimbus.example #$code"
        outbox += sms
        println("SMS to $phone:\n$sms")
        return JSONObject().put("expires_in", EXPIRES_IN).put("retry_after", RETRY_AFTER)
    }

    /** The phone whose pending code for [purpose] the body carries; the code is used up. */
    private fun take(body: JSONObject, purpose: String): String {
        val phone = body.getString("identity")
        val code = codes[phone]
        if (code == null || code.purpose != purpose || clock() >= code.expiresAt || code.value != body.getString("code")) {
            throw Refused(401, "invalid_otp")
        }
        codes.remove(phone)
        return phone
    }

    private fun tokens(phone: String, family: String): JSONObject {
        live += family
        val accessToken = token().also { access[it] = Grant(phone, family, clock() + ACCESS_LIFETIME * 1_000L) }
        val refreshToken = token().also { refresh[it] = Grant(phone, family, Long.MAX_VALUE) }
        return JSONObject().put("token_type", "Bearer").put("access_token", accessToken)
            .put("refresh_token", refreshToken).put("expires_in", ACCESS_LIFETIME).put("user", accounts.getValue(phone))
    }

    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    companion object {
        const val EXPIRES_IN = 300
        const val RETRY_AFTER = 60
        const val ACCESS_LIFETIME = 60

        /** Serves on 127.0.0.1 at the port given as the first argument, 8080 by default, until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: 8080
            AccountServer(port).start()
            println("Account stand-in on http://127.0.0.1:$port")
        }
    }
}

/*
 * Drives the account screen in Robolectric against a local account server started before each
 * test. It covers registration, logout and login, refused input, a session restored after the
 * process dies, and an SMS retriever broadcast. Each test opens the activity, types into views
 * found by tag and presses buttons. After each press, settle pumps the main looper until the
 * status no longer reads as working, so assertions see the answered state. The server's outbox
 * holds each sent SMS text, and the keystore store exposes the persisted refresh token.
 */
package com.galbeno.app.ui

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.widget.EditText
import android.widget.TextView
import com.galbeno.app.BuildConfig
import com.galbeno.app.auth.AuthInput
import com.galbeno.app.auth.AuthRuntime
import com.galbeno.app.auth.HttpAuthApi
import com.galbeno.app.auth.KeystoreRefreshStore
import com.galbeno.stubs.AccountServer
import com.galbeno.stubs.AndroidKeyStoreProvider
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.security.Security
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The account screen against the account stand-in on BuildConfig.AUTH_ORIGIN (127.0.0.1:8080). */
@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built for the same origin as the screen, so read() sees exactly what the screen persisted or
     * cleared.
     */
    private val store = KeystoreRefreshStore(app, BuildConfig.AUTH_ORIGIN)
    private lateinit var server: AccountServer

    @Before
    fun start() {
        // The phone has the keystore; the server shares the screen's clock so waits can be skipped.
        Security.removeProvider("AndroidKeyStore")
        // addProvider does nothing when a provider with the same name is already installed, so any
        // earlier one is removed first.
        Security.addProvider(AndroidKeyStoreProvider())
        // elapsedRealtime is advanced by Robolectric when the looper idles for a duration, so
        // idleFor can carry the server past its retry wait without real sleeping.
        server = AccountServer(clock = SystemClock::elapsedRealtime).start()
        // Clears a client that a previous test in the same JVM may have left behind.
        newProcess()
    }

    @After
    fun stop() = server.stop()

    /** Forgets the in-memory client and session, as when the process is killed. */
    private fun newProcess() = AuthRuntime::class.java.getDeclaredField("client").run {
        isAccessible = true
        set(null, null)
    }

    private fun text(key: String) = AppLanguage.text(app, key)

    private fun open() = Robolectric.buildActivity(AccountActivity::class.java).setup().get().also { it.settle() }

    private fun <T : TextView> AccountActivity.find(tag: String): T = window.decorView.findViewWithTag(tag)

    private fun AccountActivity.status() = find<TextView>("auth_status").text.toString()

    /** Runs the main looper until the screen's background work has answered. */
    private fun AccountActivity.settle() {
        // The 10 s cap turns a hung request into a failed assertion instead of a hung test.
        val deadline = System.currentTimeMillis() + 10_000
        do {
            // The sleep gives the background thread time to answer; idle then runs the callbacks
            // it posted to the main thread.
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        } while (status() == text("auth_working") && System.currentTimeMillis() < deadline)
    }

    private fun AccountActivity.type(tag: String, value: String) = find<EditText>(tag).setText(value)

    private fun AccountActivity.press(tag: String) {
        find<TextView>(tag).performClick()
        settle()
    }

    /**
     * Parses the code out of the last sent message; the !! fails the test if none can be read.
     */
    private fun sentCode() = AuthInput.sms(server.outbox.last())!!

    private fun AccountActivity.register() = apply {
        press("auth_switch")
        // Typed in local form with spaces; the tests expect it shown as +989123456789.
        type("auth_phone", "0912 345 6789")
        type("auth_name", "Sara")
        press("auth_send_code")
        type("auth_code", sentCode())
        press("auth_verify")
    }

    private fun AccountActivity.shownPhone() = find<TextView>("auth_account_phone")?.text?.toString()

    @Test
    fun registerShowsTheAccountThenLogoutAndLoginWithANewCode() {
        val screen = open().register()
        assertEquals("+989123456789", screen.shownPhone())
        screen.press("auth_logout")
        assertEquals(text("auth_signed_out"), screen.status())
        assertNull(store.read())
        // Moves the shared clock by RETRY_AFTER seconds so the next send is not refused as too
        // soon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AccountServer.RETRY_AFTER.toLong()))
        // No phone is typed here, so this relies on the field still holding the number from
        // registration.
        screen.press("auth_send_code")
        screen.type("auth_code", sentCode())
        screen.press("auth_verify")
        assertEquals("+989123456789", screen.shownPhone())
    }

    @Test
    fun wrongCodeSecondCodeAtOnceAndInvalidPhoneAreRefused() {
        val screen = open()
        screen.type("auth_phone", "0912345")
        screen.press("auth_send_code")
        assertEquals(text("auth_invalid_phone"), screen.status())
        assertEquals(0, server.outbox.size)
        screen.type("auth_phone", "09123456789")
        screen.press("auth_send_code")
        // Adds one modulo 1,000,000 and pads to six digits, so it never equals the sent code: for
        // example, 999999 becomes 000000.
        screen.type("auth_code", "%06d".format((sentCode().toInt() + 1) % 1_000_000))
        screen.press("auth_verify")
        assertEquals(text("auth_invalid_code"), screen.status())
        // Once by the screen's own wait, once by the server's for a screen that has none.
        screen.press("auth_send_code")
        assertEquals(text("auth_rate_limited"), screen.status())
        // A new process has no local wait, so the refusal that follows can only come from the
        // server; an outbox size of 1 shows that neither retry sent an SMS.
        newProcess()
        val other = open()
        other.type("auth_phone", "09123456789")
        other.press("auth_send_code")
        assertEquals(text("auth_rate_limited"), other.status())
        assertEquals(1, server.outbox.size)
    }

    @Test
    fun savedSessionIsRestoredByRotationAndARevokedOneSignsOut() {
        val first = Robolectric.buildActivity(AccountActivity::class.java).setup()
        first.get().apply { settle() }.register()
        val saved = store.read()
        // Destroying the activity and clearing the client leaves only the stored token to restore
        // the account from.
        first.destroy()
        newProcess()
        assertEquals("+989123456789", open().shownPhone())
        val rotated = store.read()
        // Restoring the session rotated the stored token.
        assertNotEquals(saved, rotated)
        // Revokes the rotated token on the server directly, outside the screen.
        HttpAuthApi(BuildConfig.AUTH_ORIGIN, "en", true).logout(rotated!!)
        newProcess()
        val revoked = open()
        // A revoked token signs out: the login form is back and the stored token is gone.
        assertEquals(text("auth_session_expired"), revoked.status())
        assertNotNull(revoked.find<EditText>("auth_phone"))
        assertNull(store.read())
    }

    @Test
    fun retrieverBroadcastFillsTheCode() {
        shadowOf(app).grantPermissions(SmsRetriever.SEND_PERMISSION)
        val screen = open()
        screen.type("auth_phone", "09123456789")
        screen.press("auth_send_code")
        assertEquals(text("auth_code_sent"), screen.status())
        app.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, server.outbox.last()),
        )
        // One idle delivers the broadcast; no settle is needed because no request is made.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(sentCode(), screen.find<EditText>("auth_code").text.toString())
        assertEquals(text("auth_autofilled"), screen.status())
    }
}

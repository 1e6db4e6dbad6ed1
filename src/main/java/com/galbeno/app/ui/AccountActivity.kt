/*
 * Shows a phone-number sign-in and registration screen built entirely in code, driven by an
 * AuthScreenModel whose observer callback rebuilds the form. onCreate either reuses a model
 * retained across a configuration change or creates a new one and refills it from the saved
 * Bundle. It then registers an SMS receiver that hands received codes to the model. render clears
 * and rebuilds every body view from model state, while a one-second ticker refreshes only the send
 * button between renders. onSaveInstanceState writes the same keys onCreate reads, and onDestroy
 * detaches the receiver and observer, closing the model only when no recreation follows.
 */
package com.galbeno.app.ui

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.galbeno.app.BuildConfig
import com.galbeno.app.R
import com.galbeno.app.auth.AuthRuntime
import com.galbeno.app.auth.AuthScreenModel
import com.galbeno.app.auth.OtpAutofill
import com.galbeno.app.auth.OtpSmsReceiver

class AccountActivity : Activity() {
    /**
     * Bound to the main looper, so the ticker's updateSend runs on the UI thread where touching
     * views is allowed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var model: AuthScreenModel
    /**
     * Kept so onDestroy can unregister the same instance it registered.
     */
    private var receiver: OtpSmsReceiver? = null
    private lateinit var body: LinearLayout
    private lateinit var statusView: TextView
    /**
     * Only set in the signed-out branch of render, so when signed in it stays null and updateSend
     * does nothing.
     */
    private var sendButton: Button? = null

    private fun t(key: String, vararg arguments: Any) = AppLanguage.text(this, key, *arguments)
    private fun dp(value: Int) = NightUi.dp(this, value)

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context makes every resource lookup, including t, follow the language
        // chosen in AppLanguage.
        super.attachBaseContext(AppLanguage.wrap(base))
    }

    private fun createModel(): AuthScreenModel {
        val state = AuthRuntime.get(applicationContext)
        return AuthScreenModel(state.api, state.session)
    }

    /**
     * Passed to model.request as a callback, and returns whatever OtpAutofill.start reports.
     */
    protected fun startRetriever(): Boolean = OtpAutofill.start(applicationContext)

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        // Sign-in never carries a screenshot preview.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE)
        // Non-null only when the previous instance returned the model from
        // onRetainNonConfigurationInstance, and then its in-memory state wins over the Bundle.
        val retained = lastNonConfigurationInstance as? AuthScreenModel
        model = retained ?: createModel()
        // Bundle values are read only into a freshly created model, so a retained model is never
        // overwritten with older saved copies.
        if (retained == null) saved?.let { values ->
            model.phone = values.getString("auth_phone", "") ?: ""
            model.name = values.getString("auth_name", "") ?: ""
            // Any missing or unexpected purpose falls back to "login", so render only ever sees
            // one of the two known values.
            model.purpose = values.getString("auth_purpose", "login")?.takeIf { it in listOf("login", "register") } ?: "login"
            // Only a pending code whose expiry still lies within the next five minutes is restored.
            val remaining = values.getLong("auth_expiry") - SystemClock.elapsedRealtime()
            // Expiry is stored as an elapsedRealtime value; for example, a saved expiry of
            // 1_000_000 with now at 900_000 leaves 100_000 and is restored, while a missing key
            // reads as 0, gives a negative remaining time and is skipped.
            if (remaining in 1..300_000L) {
                model.pendingPhone = values.getString("auth_pending")
                model.expiresAt = values.getLong("auth_expiry")
                model.retryAt = values.getLong("auth_retry")
            }
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(NightUi.background)
            // Only English is laid out left to right; every other selected language gets a
            // right-to-left layout.
            layoutDirection = if (AppLanguage.selected(this@AccountActivity) == "en") {
                View.LAYOUT_DIRECTION_LTR
            } else {
                View.LAYOUT_DIRECTION_RTL
            }
            // Padding the root by the bar, cutout and, from API 30, keyboard insets keeps the form
            // and buttons out from under system UI.
            setOnApplyWindowInsetsListener { view, insets ->
                if (android.os.Build.VERSION.SDK_INT >= 30) {
                    val edges = insets.getInsets(
                        android.view.WindowInsets.Type.systemBars() or
                            android.view.WindowInsets.Type.displayCutout() or
                            android.view.WindowInsets.Type.ime()
                    )
                    view.setPadding(edges.left, edges.top, edges.right, edges.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                    )
                }
                // Insets are returned unconsumed, so children still receive them.
                insets
            }
        }
        root.addView(Button(this).apply {
            text = t("back")
            NightUi.styleButton(this)
            setOnClickListener { finish() }
        })
        // The status line sits outside the scroll view, so it stays visible while the form
        // scrolls.
        statusView = text("auth_intro", 14f).apply {
            tag = "auth_status"
            setPadding(dp(22), dp(10), dp(22), dp(10))
            // Forms, loading and errors are announced without stealing focus.
            accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        root.addView(statusView)
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            body = LinearLayout(this@AccountActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(22), dp(16), dp(22), dp(28))
            }
            addView(body)
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(root)
        // Set only after body and statusView exist, because render writes to both.
        model.observer = { render() }
        // Each code the receiver delivers goes straight to the model, which decides whether to use
        // it.
        receiver = OtpSmsReceiver { code -> model.acceptSms(code) }.also { it.register(this) }
        render()
        // A retained model already carries its live state, so restore runs only for a newly
        // created one, after the first render.
        if (retained == null) {
            model.restore()
        }
    }

    /**
     * Builds a styled TextView without adding it anywhere; callers decide where it goes.
     */
    private fun text(key: String, size: Float = 15f) = TextView(this).apply {
        text = t(key); textSize = size; setTextColor(NightUi.ink)
        typeface = resources.getFont(R.font.vazir)
        setPadding(0, dp(8), 0, dp(8))
    }

    /**
     * Adds a label and then the EditText to body, and returns the EditText so callers can adjust
     * it.
     */
    private fun input(
        key: String,
        tag: String,
        value: String,
        type: Int,
        update: (String) -> Unit
    ) = text(key).also { body.addView(it) }.let {
        EditText(this).apply {
            this.tag = tag; hint = t(key); contentDescription = t(key); inputType = type
            setTextColor(NightUi.ink); setHintTextColor(NightUi.muted)
            typeface = resources.getFont(R.font.vazir); setSingleLine()
            minHeight = dp(56); setPadding(dp(12), dp(10), dp(12), dp(10))
            background = NightUi.rounded(this@AccountActivity, NightUi.raised, 14)
            // The value is restored from the screen model instead.
            isSaveEnabled = false
            // The text is set before the watcher is attached, so restoring the model's value does
            // not echo back into the model.
            setText(value)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every keystroke is pushed into the model, which is why the model rather than
                    // the view holds the field values.
                    update(s?.toString() ?: "")
                }
                override fun afterTextChanged(s: Editable?) {}
            })
        }.also { body.addView(it, LinearLayout.LayoutParams(-1, -2)) }
    }

    private fun button(
        key: String,
        tag: String,
        primary: Boolean = false,
        action: () -> Unit
    ) = Button(this).apply {
        text = t(key)
        this.tag = tag
        NightUi.styleButton(this, primary)
        typeface = resources.getFont(R.font.vazir)
        // Enabled state is fixed when the button is built; only the next render changes it.
        isEnabled = !model.busy
        setOnClickListener { action() }
        body.addView(this, LinearLayout.LayoutParams(-1, -2))
    }

    private fun render() {
        // Each render discards and recreates all body views, so any state worth keeping must live
        // in the model.
        body.removeAllViews()
        sendButton = null
        body.addView(text("auth_title", 25f))
        body.addView(text("auth_privacy"))
        if (BuildConfig.DEBUG) {
            body.addView(text("auth_development").apply { setTextColor(NightUi.accent) })
        }
        val account = model.account
        if (account == null) {
            body.addView(text(if (model.purpose == "register") "auth_register" else "auth_login", 20f))
            input("auth_phone", "auth_phone", model.phone, InputType.TYPE_CLASS_PHONE) { model.phone = it }.apply {
                textDirection = View.TEXT_DIRECTION_LTR
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                filters = arrayOf(InputFilter.LengthFilter(32))
                // The phone field is locked while a code is pending; the edit-phone action is the
                // way to change it.
                isEnabled = !model.busy && model.pendingPhone == null
                setAutofillHints(View.AUTOFILL_HINT_PHONE)
            }
            body.addView(text("auth_phone_hint", 12f))
            if (model.purpose == "register") {
                input("auth_name", "auth_name", model.name, InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_VARIATION_PERSON_NAME) { model.name = it }.apply {
                    filters = arrayOf(InputFilter.LengthFilter(100)); isEnabled = !model.busy && model.pendingPhone == null
                    setAutofillHints(View.AUTOFILL_HINT_NAME)
                }
            }
            // The send button is remembered so the ticker can update its countdown without a full
            // render.
            sendButton = button(
                "auth_send_code",
                "auth_send_code",
                true
            ) { model.request { startRetriever() } }
            // The code field and its actions only appear once the model has a pending phone.
            if (model.pendingPhone != null) {
                input("auth_code", "auth_code", model.code, InputType.TYPE_CLASS_NUMBER) { model.code = it }.apply {
                    textDirection = View.TEXT_DIRECTION_LTR
                    layoutDirection = View.LAYOUT_DIRECTION_LTR
                    filters = arrayOf(InputFilter.LengthFilter(6)); isEnabled = !model.busy
                    // Autofill hint for one-time SMS codes, matched with the six-digit length
                    // limit above.
                    setAutofillHints("smsOTPCode")
                }
                button("auth_verify", "auth_verify", true) { model.verify() }
                button("auth_edit_phone", "auth_edit_phone") { model.editPhone() }
            }
            // The label offers the opposite of the current purpose.
            button(if (model.purpose == "login") "auth_switch_register" else "auth_switch_login", "auth_switch") {
                model.switchPurpose()
            }
        } else {
            body.addView(text("auth_signed_in", 20f))
            body.addView(TextView(this).apply { text = account.name; textSize = 22f; setTextColor(NightUi.ink); typeface = resources.getFont(R.font.vazir) })
            body.addView(TextView(this).apply {
                text = account.phone; tag = "auth_account_phone"; textDirection = View.TEXT_DIRECTION_LTR
                setTextColor(NightUi.muted)
            })
            button("auth_refresh", "auth_refresh") { model.refreshAccount() }
            button("auth_logout", "auth_logout") { model.logout() }
        }
        // While busy, the working message replaces whatever status the model holds.
        val visible = if (model.busy) "auth_working" else model.status
        statusView.text = t(visible)
        // 'Signed in' is already shown as a heading in the body.
        statusView.visibility = if (!model.busy && model.status == "auth_signed_in") View.GONE else View.VISIBLE
        // Applied after the rebuild so the new send button immediately shows the countdown.
        updateSend()
    }

    private fun updateSend() {
        sendButton?.let { button ->
            button.isEnabled = !model.busy && model.retrySeconds == 0
            button.text = if (model.retrySeconds > 0) {
                t("auth_resend_wait", model.retrySeconds)
            } else {
                t(if (model.pendingPhone == null) "auth_send_code" else "auth_resend")
            }
        }
    }

    /**
     * Posting at start runs the first update at once; removing at stop means no updates run while
     * the screen is hidden.
     */
    override fun onStart() { super.onStart(); handler.post(ticker) }
    override fun onStop() { handler.removeCallbacks(ticker); super.onStop() }
    private val ticker = object : Runnable {
        // Each run reschedules itself one second later, forming the ticking loop.
        override fun run() { updateSend(); handler.postDelayed(this, 1_000L) }
    }

    @Deprecated("Keep an in-flight OTP request across rotation without issuing a second send")
    override fun onRetainNonConfigurationInstance(): Any = model

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("auth_phone", model.phone)
        outState.putString("auth_name", model.name)
        outState.putString("auth_purpose", model.purpose)
        // The pending phone may be null; it is only read back when the saved expiry passes the
        // five-minute check.
        outState.putString("auth_pending", model.pendingPhone)
        outState.putLong("auth_expiry", model.expiresAt)
        outState.putLong("auth_retry", model.retryAt)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Unregistered on every destroy, including rotation, because the next instance registers
        // its own receiver.
        receiver?.let(::unregisterReceiver)
        receiver = null
        // Detached so the model no longer holds this activity's render after it is gone.
        model.observer = null
        // Keep the model alive across rotation; close it only when the
        // Activity is being truly destroyed.
        if (!isChangingConfigurations) model.close()
        super.onDestroy()
    }
}

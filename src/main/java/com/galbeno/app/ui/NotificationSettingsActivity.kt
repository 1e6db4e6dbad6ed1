/*
 * Builds a settings screen entirely in code: a header row with a back button, then a scrolling
 * column of cards for event notifications and for SMS alerts. Every toggle and button writes
 * straight into AppSettings and then calls refresh, which re-reads the settings and the system
 * state to reset the switches and status lines. Turning SMS on is a chain of steps: enableSms
 * checks the number, a dialog confirms it, pendingSmsNumber records it, and finishSmsPermission
 * enables the setting once the SEND_SMS outcome is known. pendingSmsNumber survives activity
 * recreation through the saved instance state, so a permission result that arrives later can still
 * complete the chain.
 */
package com.galbeno.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.galbeno.app.R
import com.galbeno.app.data.AppSettings
import com.galbeno.app.notifications.AndroidSmsGateway
import com.galbeno.app.notifications.EventAlerts

// Settings screen for event notifications and SMS alerts.
class NotificationSettingsActivity : Activity() {
  /**
   * Request codes given to requestPermissions and matched in onRequestPermissionsResult to send
   * each result down the right path.
   */
  companion object {
    const val SMS = 201
    const val NOTIFICATIONS = 202
  }

  private lateinit var settings: AppSettings
  /**
   * True while refresh writes switch states, so the shared listener in toggle ignores those
   * changes instead of writing settings back or opening dialogs again.
   */
  private var updating = false
  private lateinit var body: LinearLayout
  private lateinit var notificationSwitch: Switch
  private lateinit var soundSwitch: Switch
  private lateinit var smsSwitch: Switch
  private lateinit var notificationStatus: TextView
  private lateinit var status: TextView
  private lateinit var number: EditText
  /**
   * Number the user confirmed in the dialog while the SEND_SMS request is outstanding; null when
   * no confirmation is in flight.
   */
  private var pendingSmsNumber: String? = null
  /**
   * Kept so a repeated enableSms call does not open a second dialog, and so onDestroy can dismiss
   * it.
   */
  private var confirmation: AlertDialog? = null

  private fun t(key: String, vararg args: Any): String = AppLanguage.text(this, key, *args)
  private fun dp(value: Int): Int = NightUi.dp(this, value)
  /**
   * Wrapping the base context makes the chosen app language apply to every resource this activity
   * loads.
   */
  override fun attachBaseContext(base: Context) = super.attachBaseContext(AppLanguage.wrap(base))

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    settings = AppSettings(this)
    EventAlerts.ensureChannels(this)
    // Restored before the views are built, so a permission result that arrives after recreation
    // still finds the confirmed number.
    pendingSmsNumber = savedInstanceState?.getString("pending_sms_number")
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(NightUi.background)
      // Every language other than "en" gets a right-to-left layout.
      layoutDirection = if (AppLanguage.selected(context) == "en") View.LAYOUT_DIRECTION_LTR
      else View.LAYOUT_DIRECTION_RTL
      // Pads the root by the system bar and cutout insets so content is not drawn under them. API
      // 30 and later use the typed insets; older releases use the deprecated fields.
      setOnApplyWindowInsetsListener { view, windowInsets ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val insets = windowInsets.getInsets(WindowInsets.Type.systemBars() or
            WindowInsets.Type.displayCutout())
          view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        } else {
          @Suppress("DEPRECATION") view.setPadding(windowInsets.systemWindowInsetLeft,
            windowInsets.systemWindowInsetTop, windowInsets.systemWindowInsetRight,
            windowInsets.systemWindowInsetBottom)
        }
        windowInsets
      }
      addView(LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(18), dp(12), dp(18), dp(12))
        addView(Button(context).apply {
          text = t("back"); NightUi.styleButton(this)
          setOnClickListener { finish() }
        })
        // Zero width with weight 1 lets the heading fill the row beside the back button.
        addView(text("event_alert_settings", 19f).apply {
          NightUi.heading(this, NightUi.Icon.BELL)
        }, LinearLayout.LayoutParams(0, -2, 1f))
      })
      // Zero height with weight 1 makes the scroll area fill whatever the header leaves. body must
      // be assigned here, before any card is made, because card() appends to it.
      addView(ScrollView(context).apply {
        body = LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(dp(18), dp(12), dp(18), dp(24))
        }
        addView(body)
      }, LinearLayout.LayoutParams(-1, 0, 1f))
    })

    val notifications = card()
    notifications.addView(text("event_alert_hint"))
    notificationSwitch = toggle(notifications, "event_alert_enabled",
      settings.eventNotifications) {
      settings.eventNotifications = it
      // Turning alerts off clears any posted alerts. Turning them on asks for the runtime
      // permission, or opens system settings if posting is still blocked.
      if (!it) EventAlerts.cancelAll(this) else requestNotificationAvailability()
      refresh()
    }
    soundSwitch = toggle(notifications, "event_alert_audible",
      settings.eventNotificationSound) {
      settings.eventNotificationSound = it
      refresh()
    }
    notifications.addView(text("event_alert_system_hint"))
    notificationStatus = text("event_alert_blocked")
    notifications.addView(notificationStatus)
    button(notifications, "event_alert_allow") { requestNotificationAvailability() }
    button(notifications, "notification_settings") {
      // Opens the system page for this app's current alert channel, whose id EventAlerts.channel
      // derives from the settings.
      startActivity(Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
        .putExtra("android.provider.extra.APP_PACKAGE", packageName)
        .putExtra("android.provider.extra.CHANNEL_ID", EventAlerts.channel(settings)))
    }

    val smsCard = card()
    smsCard.addView(text("sms_alert_title", 19f).apply { NightUi.heading(this, NightUi.Icon.MESSAGE) })
    smsCard.addView(text("sms_hint"))
    smsCard.addView(text("sms_number"))
    number = EditText(this).apply {
      id = R.id.sms_number_input
      hint = t("sms_number")
      contentDescription = t("sms_number")
      inputType = InputType.TYPE_CLASS_PHONE; setSingleLine()
      setText(settings.smsNumber)
      textDirection = View.TEXT_DIRECTION_LTR
      // Keep the phone number itself stable and legible in every locale.
      layoutDirection = View.LAYOUT_DIRECTION_LTR
      setTextColor(NightUi.ink); setHintTextColor(NightUi.muted); textSize = 18f
      background = NightUi.rounded(context, NightUi.raised, 16)
      setPadding(dp(16), dp(12), dp(16), dp(12))
      filters = arrayOf(InputFilter.LengthFilter(40))
    }.also { smsCard.addView(it, LinearLayout.LayoutParams(-1, dp(56))) }
    button(smsCard, "sms_number_save") {
      val raw = number.text.toString()
      // A blank entry saves an empty number. Otherwise normalizeNumber returns null for input it
      // rejects, which keeps the old number and shows an error on the field.
      val requested = if (raw.isBlank()) "" else EventAlerts.normalizeNumber(raw)
      if (requested == null) {
        number.error = t("sms_number_invalid")
        return@button
      }
      // Changing the saved number turns SMS alerts off until they are confirmed again.
      if (settings.smsNumber != requested) settings.smsNotifications = false
      // Dropping any confirmation in flight means a late permission result cannot enable SMS after
      // this save.
      pendingSmsNumber = null
      settings.smsNumber = requested
      // Shows the normalized form, so the field matches the stored value that enableSms compares
      // against.
      number.setText(requested)
      number.error = null
      Toast.makeText(this, t("sms_number_saved"), Toast.LENGTH_SHORT).show()
      refresh()
    }
    smsSwitch = toggle(smsCard, "sms_alert_enabled", settings.smsNotifications) { enabled ->
      if (!enabled) {
        settings.smsNotifications = false
        pendingSmsNumber = null
        refresh()
      } else {
        // refresh runs first and puts the switch back to the stored state, which stays off. The
        // switch turns on only later, through finishSmsPermission, after confirmation and
        // permission.
        refresh()
        enableSms()
      }
    }
    status = text("sms_settings_off").also { smsCard.addView(it) }
    button(smsCard, "sms_permission_allow") { enableSms() }
    button(smsCard, "app_system_settings") {
      startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:$packageName")))
    }
    refresh()
  }

  /**
   * Sizes above 16 count as headings and get the ink colour; smaller text is muted.
   */
  private fun text(key: String, size: Float = 14f) = TextView(this).apply {
    text = t(key); textSize = size
    setTextColor(if (size > 16f) NightUi.ink else NightUi.muted)
    setPadding(0, dp(8), 0, dp(8)); setLineSpacing(dp(3).toFloat(), 1f)
  }
  /**
   * Each card adds itself to body as it is created, so cards appear in creation order.
   */
  private fun card() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(18), dp(18), dp(18), dp(18))
    background = NightUi.rounded(this@NotificationSettingsActivity, NightUi.surface)
    body.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(18) })
  }
  private fun button(parent: LinearLayout, key: String, action: () -> Unit) =
    parent.addView(Button(this).apply {
      text = t(key); NightUi.styleButton(this); setOnClickListener { action() }
    }, LinearLayout.LayoutParams(-1, -2))

  private fun toggle(parent: LinearLayout, key: String, checked: Boolean,
                     onChange: (Boolean) -> Unit) = Switch(this).apply {
    text = t(key); tag = key; textSize = 16f; setTextColor(NightUi.ink); minHeight = dp(62)
    isChecked = checked
    thumbTintList = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_checked),
      intArrayOf()), intArrayOf(NightUi.accent, NightUi.muted))
    // isChecked is set before this listener is attached, and refresh raises updating around its
    // own writes, so onChange sees only user changes.
    setOnCheckedChangeListener { _, enabled -> if (!updating) onChange(enabled) }
  }.also { parent.addView(it, LinearLayout.LayoutParams(-1, -2)) }

  private fun refresh() {
    // Returns early until smsSwitch is assigned, because the method touches switches and status
    // views built in onCreate.
    if (!::smsSwitch.isInitialized) return
    updating = true
    notificationSwitch.isChecked = settings.eventNotifications
    soundSwitch.isChecked = settings.eventNotificationSound
    // The sound switch can be changed only while event notifications are on.
    soundSwitch.isEnabled = settings.eventNotifications
    smsSwitch.isChecked = settings.smsNotifications
    updating = false
    val channel = getSystemService(android.app.NotificationManager::class.java)
      .getNotificationChannel(EventAlerts.channel(settings))
    // The blocked warning shows only when alerts are wanted but the app cannot post them, or the
    // channel is set to IMPORTANCE_NONE. A missing channel is not treated as blocked.
    notificationStatus.visibility = if (settings.eventNotifications &&
      (!EventAlerts.canNotify(this) ||
        channel?.importance == android.app.NotificationManager.IMPORTANCE_NONE)) View.VISIBLE
      else View.GONE
    if (!settings.smsNotifications) {
      status.text = t("sms_settings_off")
    } else {
      // problem() returning null means SMS can be sent, which shows "sms_ready". A non-null code
      // maps through smsStateKey, and an exception is shown as the code "failed".
      val problem = runCatching { AndroidSmsGateway(this).problem() }.getOrDefault("failed")
      status.text = t(problem?.let { EventAlerts.smsStateKey(it) } ?: "sms_ready")
    }
  }

  private fun requestNotificationAvailability() {
    // From Android 13, posting needs the runtime POST_NOTIFICATIONS grant, and the asked flag is
    // stored before the request. If the grant is held but posting is still blocked, the user is
    // sent to the app's notification page instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS) !=
        android.content.pm.PackageManager.PERMISSION_GRANTED) {
      settings.eventNotificationPermissionAsked = true
      requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), NOTIFICATIONS)
    } else if (!EventAlerts.canNotify(this)) {
      startActivity(Intent("android.settings.APP_NOTIFICATION_SETTINGS")
        .putExtra("android.provider.extra.APP_PACKAGE", packageName))
    }
  }

  private fun enableSms() {
    val saved = EventAlerts.normalizeNumber(settings.smsNumber)
    // The field must hold the saved number once both are normalized. Unsaved edits or an invalid
    // saved number are refused with an error rather than confirmed.
    if (saved == null || EventAlerts.normalizeNumber(number.text.toString()) != saved) {
      number.error = t("sms_number_invalid")
      return
    }
    if (confirmation?.isShowing == true) return
    confirmation = showStyled(AlertDialog.Builder(this)
      .setTitle(t("sms_enable_title"))
      .setMessage(t("sms_enable_confirm", saved))
      .setPositiveButton(t("sms_enable_action")) { _, _ ->
        // A saved number changed while the dialog was open cancels the confirmation.
        if (settings.smsNumber != saved) return@setPositiveButton
        // Recorded before the permission request so finishSmsPermission can check the confirmed
        // number when the result arrives later.
        pendingSmsNumber = saved
        if (checkSelfPermission(android.Manifest.permission.SEND_SMS) !=
          android.content.pm.PackageManager.PERMISSION_GRANTED)
          requestPermissions(arrayOf(android.Manifest.permission.SEND_SMS), SMS)
        else finishSmsPermission()
      }
      .setNegativeButton(t("cancel"), null))
  }
  private fun finishSmsPermission() {
    // Reads the grant directly instead of from grantResults, so the same path works when the
    // permission was already held.
    val granted = checkSelfPermission(android.Manifest.permission.SEND_SMS) ==
      android.content.pm.PackageManager.PERMISSION_GRANTED
    val requested = pendingSmsNumber
    // SMS turns on only if a confirmation is pending, the saved number still equals the confirmed
    // one, and permission is granted. In any other case the setting stays as it was.
    if (requested != null && requested == settings.smsNumber && granted) {
      settings.smsNotifications = true
    }
    pendingSmsNumber = null
    if (!granted) {
      Toast.makeText(this, t("sms_permission_missing"), Toast.LENGTH_LONG).show()
    }
    refresh()
  }
  /**
   * Re-reads the state on return, for example from system settings, where permissions or channel
   * importance may have changed.
   */
  override fun onResume() { super.onResume(); refresh() }
  override fun onSaveInstanceState(outState: Bundle) {
    outState.putString("pending_sms_number", pendingSmsNumber)
    super.onSaveInstanceState(outState)
  }
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                          grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    when (requestCode) {
      SMS -> finishSmsPermission()
      NOTIFICATIONS -> refresh()
    }
  }
  /**
   * Dismissing the dialog here keeps its window from outliving the activity.
   */
  override fun onDestroy() { confirmation?.dismiss(); super.onDestroy() }
}

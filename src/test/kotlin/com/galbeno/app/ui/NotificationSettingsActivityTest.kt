/*
 * Checks the SMS alert number in two ways. On the notification settings screen, an invalid entry
 * sets an error on the field and leaves the saved number empty. A valid entry is stored, then
 * written back into the field in normalized form. EventAlerts.normalizeNumber is also called
 * directly with local, Arabic-Indic, repeated and refused inputs.
 */
package com.galbeno.app.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.galbeno.app.R
import com.galbeno.app.data.AppSettings
import com.galbeno.app.notifications.EventAlerts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationSettingsActivityTest {
    /**
     * A Button's own children are not searched; other groups are walked depth-first.
     */
    private fun View.buttons(): List<Button> =
        if (this is Button) listOf(this) else (this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).buttons() } }.orEmpty()

    @Test
    fun smsNumberIsRefusedWhenInvalidAndSavedNormalized() {
        val activity = Robolectric.buildActivity(NotificationSettingsActivity::class.java).setup().get()
        val number = activity.findViewById<EditText>(R.id.sms_number_input)
        // Found by its localized label, so this depends on the language the screen opens in.
        val save = activity.window.decorView.buttons().first { it.text == AppLanguage.text(activity, "sms_number_save") }

        number.setText("call me")
        save.performClick()
        assertEquals(AppLanguage.text(activity, "sms_number_invalid"), number.error.toString())
        // The empty string is what the setting reads as when no number has been saved.
        assertEquals("", AppSettings(activity).smsNumber)

        // Persian digits, spaces and a 00 prefix are normalized before saving.
        number.setText("۰۰۹۸ ۹۱۲ ۱۲۳ ۴۵۶۷")
        save.performClick()
        assertNull(number.error)
        assertEquals("+989121234567", AppSettings(activity).smsNumber)
        assertEquals("+989121234567", number.text.toString())
    }

    @Test
    fun numberRulesAcceptLocalAndArabicDigitsAndRefuseTheRest() {
        // Dashes are dropped and the local leading 0 is kept.
        assertEquals("09121234567", EventAlerts.normalizeNumber("0912-123-4567"))
        // Arabic-Indic digits are turned into ASCII, and the spaces are removed.
        assertEquals("+9647701234567", EventAlerts.normalizeNumber("+964 ٧٧٠ ١٢٣ ٤٥٦٧"))
        // Normalizing an already normalized number gives the same result.
        assertEquals("+989121234567", EventAlerts.normalizeNumber(EventAlerts.normalizeNumber("+98 912 123 4567")!!))
        // Too many digits, a # sign, a bare plus and a four-digit number are all refused with
        // null.
        assertNull(EventAlerts.normalizeNumber("+98 912 123 4567 89012"))
        assertNull(EventAlerts.normalizeNumber("112#"))
        assertNull(EventAlerts.normalizeNumber("+"))
        assertNull(EventAlerts.normalizeNumber("12 34"))
    }
}

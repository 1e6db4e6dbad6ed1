/*
 * Checks the translated texts. For each language other than English, every key in TextIds.all must
 * have a non-blank text with the same placeholders as the English one. A saved Persian choice must
 * also give Persian texts.
 */
package com.galbeno.app.ui

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Matches positional placeholders such as %1$s or %2$.1f; a %s without an index is not
     * matched.
     */
    private val placeholder = Regex("%\\d+\\$[-#+ 0,(]*\\d*(?:\\.\\d+)?[a-zA-Z]")

    private fun texts(code: String): Map<String, String> {
        AppLanguage.save(context, code)
        val localized = AppLanguage.wrap(context)
        // Texts come from the wrapped context, so they follow the language that was just saved.
        return TextIds.all.mapValues { (_, id) -> localized.resources.getString(id) }
    }

    @Test
    fun everyKeyHasATextInEachLanguageWithTheEnglishPlaceholders() {
        val english = texts("en")
        for (code in AppLanguage.codes - "en") {
            val other = texts(code)
            for ((key, text) in english) {
                val translated = other.getValue(key)
                assertTrue("$code $key", translated.isNotBlank())
                // Sorting lets a translation reorder its placeholders while still requiring each
                // one exactly as often.
                assertEquals("$code $key", placeholder.findAll(text).map { it.value }.sorted().toList(),
                    placeholder.findAll(translated).map { it.value }.sorted().toList())
            }
            // The settings text must differ from English, so a language that silently falls back
            // to English fails.
            assertNotEquals(english["settings"], other["settings"])
        }
    }

    @Test
    fun savedPersianChoiceGivesPersianTexts() {
        AppLanguage.save(context, "fa")
        assertEquals("fa", AppLanguage.selected(context))
        assertEquals("تنظیمات", AppLanguage.text(context, "settings"))
        // Formatted numbers come out in Persian digits.
        assertEquals("صفحهٔ ۲ از ۵", AppLanguage.text(context, "page_count", 2, 5))
    }
}

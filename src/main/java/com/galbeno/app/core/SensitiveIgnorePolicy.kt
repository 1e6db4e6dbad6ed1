/*
 * Manages a user-editable list of sound labels to ignore. parse reads delimited text with
 * CSV-style quoting, format writes a set back in a form parse accepts, and shouldIgnore reports
 * whether any class in an event's sound evidence matches a label. Matching and de-duplication both
 * go through normalize, so spelling variants compare equal.
 */
package com.galbeno.app.core

import java.text.Normalizer
import java.util.Locale

object SensitiveIgnorePolicy {
    /**
     * After NFKC and lowercasing, Arabic yeh, alef maksura and kaf become their Persian forms,
     * ZWNJ becomes a space, directional marks are removed, and whitespace runs collapse to a
     * single space.
     */
    fun normalize(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFKC)
            .lowercase(Locale.ROOT)
            .replace('\u064A', '\u06CC')
            .replace('\u0649', '\u06CC')
            .replace('\u0643', '\u06A9')
            .replace('\u200c', ' ')
            .replace(Regex("[\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]"), "")
            .trim()
            .replace(Regex("\\s+"), " ")

    /**
     * Accepts labels separated by commas, semicolons (Latin or Arabic) or line
     * breaks. Separators are literal inside a quoted label. Quotes inside a
     * quoted label are doubled.
     */
    fun parse(text: String): Set<String>? {
        val labels = linkedMapOf<String, String>()
        val token = StringBuilder()
        var quoted = false
        var i = 0
        fun finish() {
            val raw = token.toString().trim()
            // The first raw spelling of each normalized label wins; for example, "a; A; b" yields
            // {a, b}.
            if (raw.isNotEmpty()) labels.putIfAbsent(normalize(raw), raw)
            token.clear()
        }
        while (i < text.length) {
            when (val c = text[i]) {
                '"' -> {
                    if (quoted && i + 1 < text.length && text[i + 1] == '"') {
                        token.append('"'); i++
                    } else quoted = !quoted
                }
                ',', '\u060C', ';', '\u061B', '\n', '\r' -> {
                    if (quoted) token.append(c) else finish()
                }
                else -> token.append(c)
            }
            i++
        }
        // An unterminated quote rejects the whole input, and the method returns null.
        if (quoted) return null
        finish()
        return labels.values.toSet()
    }

    fun format(names: Set<String>): String =
        names.joinToString("\n") { label ->
            if (label.any { it in ",\u060C;\u061B\n\r\"" }) {
                "\"" + label.replace("\"", "\"\"") + "\""
            } else label
        }

    fun shouldIgnore(
        event: SensitiveEvent,
        names: Set<String>,
        aliases: (AudioClass) -> List<String> = { listOf(it.name) },
    ): Boolean {
        val normalized = names.map(::normalize).filter(String::isNotEmpty).toSet()
        return event.sounds.any { ev ->
            ev.classes.any { s -> aliases(s.original).any { normalize(it) in normalized } }
        }
    }
}

/*
 * Unifies Arabic yeh and kaf with the Persian forms, strips diacritics and tatweel, turns ZWNJ and
 * punctuation into spaces, and collapses whitespace before matching the adjacent words سلام بابا.
 */
package com.galbeno.app.core

object PersianText {
    fun normalize(text: String): String =
        text.replace('\u064A', '\u06CC')
            .replace('\u0643', '\u06A9')
            .replace(Regex("[\\u064B-\\u065F\\u0670\\u0640]"), "")
            .replace('\u200C', ' ')
            .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    fun hasGreeting(text: String): Boolean {
        val words = normalize(text).split(' ')
        return words.zipWithNext().any { it.first == "سلام" && it.second == "بابا" }
    }
}

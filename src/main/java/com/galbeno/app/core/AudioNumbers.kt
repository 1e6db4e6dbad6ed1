/*
 * Parses a non-negative number written with any Unicode decimal digits and with a comma or the
 * Arabic decimal separator; for example, "٣,٥" becomes 3.5. Signs, text over 1024 characters,
 * non-finite results and values below minimum give null.
 */
package com.galbeno.app.core

object AudioNumbers {
    fun parse(text: String, minimum: Double = 0.0): Double? {
        if (text.length > 1024) return null
        val normalized = text.trim().map { character ->
            character.digitToIntOrNull()?.let { '0' + it } ?: when (character) {
                ',', '\u066B' -> '.'
                else -> character
            }
        }.joinToString(separator = "")
        if (!normalized.matches(Regex("[0-9]+(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?"))) return null
        return normalized.toDoubleOrNull()?.takeIf { it.isFinite() && it >= minimum }
    }
}

package com.galbeno.app.auth

/**
 * Reads a phone number or OTP code typed in either the Persian or the Arabic digit block.
 *
 * Persian (۰–۹) and Arabic-Indic (٠–٩) digits are both accepted alongside ASCII digits.
 */
internal object AuthInput {
    /** Canonicalizes Persian (۰–۹) and Arabic-Indic (٠–٩) digits to the ASCII block. */
    fun digits(value: String): String =
        value
            .map { ch ->
                when (ch) {
                    in '۰'..'۹' -> ('0'.code + ch.code - '۰'.code).toChar()
                    in '٠'..'٩' -> ('0'.code + ch.code - '٠'.code).toChar()
                    else -> ch
                }
            }.joinToString("")

    /**
     * Normalizes a phone number to E.164: a `09…` value becomes `+98…`, a `00…` value
     * becomes `+…`. Anything that does not match comes back `null` and is
     * rejected locally before a request is made.
     */
    fun phone(value: String): String? {
        // Digits are canonicalized before spaces, parentheses and hyphens are stripped, so
        // mixed-script input such as "۰۹۱۲ ۳۴۵-۶۷۸۹" reaches the checks as 09123456789.
        var phone = digits(value.trim()).replace(Regex("[ ()-]"), "")
        // Only an eleven-digit 09 number is rewritten: 09123456789 becomes +989123456789.
        if (phone.matches(Regex("09[0-9]{9}"))) phone = "+98" + phone.drop(1)
        // This runs after the 09 rule, so a rewritten number never starts with 00 here.
        if (phone.startsWith("00")) phone = "+" + phone.drop(2)
        // The final form is a plus sign, a nonzero digit and 8 to 15 digits in total.
        return if (phone.matches(Regex("\\+[1-9][0-9]{7,14}"))) phone else null
    }

    /** Canonicalizes a six-digit code, or `null` when the input is not exactly six digits. */
    fun code(value: String): String? {
        val code = digits(value.trim())
        return code.takeIf { it.matches(Regex("[0-9]{6}")) }
    }

    /**
     * Canonicalizes a received SMS into the OTP code, accepting only the exact three-line
     * retrieval format so a foreign or malformed message can never fill the field.
     *
     * Expected wire form:
     * ```
     * <#> <words before the code>: <six-digit code>
     * <11-character app hash>
     * @nimbus.example #<six-digit code>
     * ```
     */
    fun sms(message: String): String? {
        // Long input is rejected before any splitting or regex work.
        if (message.length > 500) return null
        val lines =
            message
                .replace("\r\n", "\n")
                .trim()
                .lines()
        // The second line must be exactly eleven characters from the base64 alphabet.
        if (lines.size != 3 || !lines[1].matches(Regex("[A-Za-z0-9+/]{11}"))) return null
        // The first line must be one of three fixed prefixes followed by exactly six digits, with
        // nothing after them.
        val first =
            Regex(
                "<#> (?:\u06a9\u062f \u062a\u0623\u06cc\u06cc\u062f \u0646\u06cc\u0645\u0628\u0648\u0633|\u0631\u0645\u0632 \u062a\u0623\u0643\u064a\u062f \u0646\u06cc\u0645\u0628\u0648\u0633|Nimbus verification code): ([0-9]{6})",
            ).matchEntire(lines[0])
                ?: return null
        val code = first.groupValues[1]
        // The code on the third line must equal the code on the first line, or the message is
        // rejected.
        return code.takeIf { lines[2] == "@nimbus.example #$code" }
    }
}

/*
 * Checks the core package's plain rules with no Android runtime. It covers the Persian greeting
 * matcher and the PhraseGate that decides when recognizer results fire, and the parsing,
 * formatting and normalizing of the sensitive-sound ignore list. It also covers coordinate
 * validation, the location uncertainty and freshness thresholds, and the Batear detector fed one
 * second of synthetic 16,000-sample audio. Each test builds its own objects, so nothing carries
 * over between tests.
 */
package com.galbeno.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class CoreRulesTest {
    @Test
    fun phraseGateNeedsTwoPartialsOrAFinalAndKeepsItsCooldown() {
        // A zero-width non-joiner, punctuation and a tatweel still read as the greeting.
        assertTrue(PersianText.hasGreeting("سلام\u200Cبابا!"))
        assertTrue(PersianText.hasGreeting("سـلام، بابا"))
        // The greeting has to come first: the same two words in the other order do not match.
        assertFalse(PersianText.hasGreeting("بابا سلام"))

        // The gate keeps its streak and cooldown between calls, so the order of the accept calls
        // below decides every result.
        val gate = PhraseGate()
        // One partial alone does not fire; the partial at 2,000 makes two in a row and fires.
        assertFalse(gate.accept("سلام بابا", isFinal = false, endSample = 1_000))
        assertTrue(gate.accept("سلام بابا", isFinal = false, endSample = 2_000))
        // Inside 80,000 samples of the last emission nothing fires, even a final.
        assertFalse(gate.accept("سلام بابا", isFinal = true, endSample = 50_000))
        // 82,000 − 2,000 = 80,000 samples since the last emission, so a gap of exactly 80,000 is
        // already past the cooldown.
        assertTrue(gate.accept("سلام بابا", isFinal = true, endSample = 82_000))
        // Other speech breaks the partial streak.
        gate.accept("سلام بابا", isFinal = false, endSample = 200_000)
        gate.accept("چیز دیگر", isFinal = false, endSample = 201_000)
        // Without the different text at 201,000 this would be the second partial in a row and
        // would fire.
        assertFalse(gate.accept("سلام بابا", isFinal = false, endSample = 202_000))
    }

    @Test
    fun ignoreListParsesSeparatorsAndQuotesAndRefusesAnUnclosedQuote() {
        // Semicolons, newlines, the Arabic comma and the Arabic semicolon all split names, and a
        // doubled quote inside quotes gives a literal quote. Lower-case "dog" adds nothing beside
        // "Dog", so repeats are found without regard to case or padding.
        assertEquals(
            setOf("Dog", "Siren", "Rain, heavy", "say \"hi\""),
            SensitiveIgnorePolicy.parse("Dog;Siren\n\"Rain, heavy\"، dog ؛ \"say \"\"hi\"\"\""),
        )
        // One unclosed quote makes the whole result null rather than a partial set.
        assertNull(SensitiveIgnorePolicy.parse("Dog, \"Siren"))
        // format has to quote a name holding a separator so that parse gives the same set back.
        val names = setOf("a;b", "plain")
        assertEquals(names, SensitiveIgnorePolicy.parse(SensitiveIgnorePolicy.format(names)))
        // Arabic kaf and yeh match their Persian forms.
        assertEquals(SensitiveIgnorePolicy.normalize("کی"), SensitiveIgnorePolicy.normalize(" \u0643\u064A "))
    }

    @Test
    fun locationIsUncertainBeyondFiftyKilometresAndStaleAfterThirtySeconds() {
        // Construction throws on a NaN latitude or a longitude past 180.
        assertTrue(runCatching { Coordinates(Double.NaN, 0.0) }.isFailure)
        assertTrue(runCatching { Coordinates(0.0, 180.5) }.isFailure)
        val tehran = Coordinates(35.6892, 51.3890)
        // One degree of latitude is about 111 km; 0.4° is about 44 km.
        assertFalse(LocationPolicy.isUncertain(tehran, null))
        assertFalse(LocationPolicy.isUncertain(tehran, Coordinates(36.0892, 51.3890)))
        assertTrue(LocationPolicy.isUncertain(tehran, Coordinates(36.6892, 51.3890)))
        // A gap of exactly 30,000 ms between the two arguments is fresh, and 30,001 is not. A
        // first time later than the second is not fresh either.
        assertTrue(LocationPolicy.isFresh(10_000, 40_000))
        assertFalse(LocationPolicy.isFresh(10_000, 40_001))
        assertFalse(LocationPolicy.isFresh(50_000, 40_000))
        // A manual fix is tagged "manual" and is never marked as mock.
        val manual = LocationPolicy.manualFix(tehran, 1234L)
        assertEquals("manual", manual.source)
        assertFalse(manual.mock)
    }

    @Test
    fun batearAlarmsOnAHarmonicRotorToneAndNotOnSilence() {
        // A 250 Hz fundamental with its 2nd and 3rd harmonics, as a rotor gives.
        val tone = ShortArray(16_000) { i ->
            val t = i / 16_000.0
            (6_000 * (sin(2 * PI * 250 * t) + 0.6 * sin(2 * PI * 500 * t) + 0.4 * sin(2 * PI * 750 * t))).toInt().toShort()
        }
        val detections = mutableListOf<BatearFrame>()
        // The whole second goes in one call, ending at sample 16,000, and each frame is collected.
        BatearDetector().accept(tone, tone.size.toLong(), true) { detections += it; true }
        assertEquals(1, detections.size)
        val detection = detections.single().detection()
        assertEquals(EventLabel.ROTOR_PATTERN, detection.label)
        // The detection takes its sample from the end of the frame that produced it.
        assertEquals(detections.single().endSample, detection.sample)

        var silent = 0
        // An all-zero buffer of the same length yields no frame.
        BatearDetector().accept(ShortArray(16_000), 16_000L, true) { silent++; true }
        assertEquals(0, silent)
    }
}

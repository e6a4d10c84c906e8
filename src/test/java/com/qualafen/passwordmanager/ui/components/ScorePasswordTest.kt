package com.qualafen.passwordmanager.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class ScorePasswordTest {
    @Test
    fun scoresLengthClassesAndPenalties() {
        assertEquals(0, scorePassword(""))
        // Length 3 per char, lower +10, letters-only under 12 −20.
        assertEquals(5, scorePassword("abcde"))
        // Length capped at 40, +10 lower, +10 upper, +10 digit, +15 symbol, +10 at 16, +5 at 24.
        assertEquals(100, scorePassword("Abcdefghijklmnopqrstuvw1!"))
        // One repeated character −30 and clamped at 0.
        assertEquals(0, scorePassword("aaaa"))
        // Letters only but 12+ long: no −20.
        assertEquals(56, scorePassword("abcdefghijKL"))
    }
}

package com.qualafen.passwordmanager

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** The launcher Activity renders the sign-in screen in the app's theme. */
    @Test fun startShowsSignIn() {
        launchApp()
        rule.waitForText("Welcome back.")
        rule.onNodeWithText("Unlock vault").assertExists()
    }
}

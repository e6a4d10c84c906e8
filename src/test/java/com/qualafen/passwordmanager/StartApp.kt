package com.qualafen.passwordmanager

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: Robolectric is the Android host here. It starts the stub vault
 * server, launches MainActivity pointed at it and saves the first screen to target/start.png.
 * Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        launchApp(clearSession = false)
        rule.waitUntil(15_000) {
            listOf("Welcome back.", "Vault locked").any { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.screenshot(File("target/start.png"))
        println("Stub server at ${TestVault.server.baseUrl}; first screen saved to target/start.png")
    }
}

package com.qualafen.passwordmanager

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.qualafen.passwordmanager.data.repository.AuthRepository
import com.qualafen.passwordmanager.stubs.VaultStubServer
import java.io.File
import kotlinx.coroutines.runBlocking

/** One stub vault server for the whole test run: RetrofitClient reads its URL once. */
object TestVault {
    val updatesDir = File("target/updates").apply { mkdirs() }
    val server: VaultStubServer = VaultStubServer(
        sharesFile = File("src/test/resources/shares.json"),
        updatesDir = updatesDir,
    ).start().also {
        System.setProperty("vault.api.url", it.baseUrl)
        System.setProperty("vault.update.url", it.updatesUrl)
    }

    fun email() = "u${System.nanoTime()}@example.test"
}

const val PASSWORD = "correct horse battery"

/** Launches the app as the launcher does, pointed at the stub, with or without a stored session. */
fun launchApp(clearSession: Boolean = true): ActivityScenario<MainActivity> {
    TestVault.server
    // AndroidViewModelFactory keeps the first test's Application in a static: drop it, so this
    // test's view models get this test's Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    if (clearSession) runBlocking { AuthRepository(ApplicationProvider.getApplicationContext()).logout() }
    layOutDialogs()
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * Robolectric lays a dialog window out only once, so a text field there leaves its compose view
 * waiting for measure and layout and the test never idles: lay such views out whenever the main
 * looper goes idle.
 */
private fun layOutDialogs() = Looper.getMainLooper().queue.addIdleHandler {
    fun roots(v: View): List<ViewRootForTest> = (if (v is ViewRootForTest) listOf(v) else emptyList()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
    val wmg = Class.forName("android.view.WindowManagerGlobal")
    val views = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg.getMethod("getInstance").invoke(null)) as List<*>
    views.filterIsInstance<View>().flatMap(::roots).filter { it.hasPendingMeasureOrLayout }.forEach {
        it.view.javaClass.getMethod("measureAndLayout", Boolean::class.javaPrimitiveType).invoke(it.view, true)
    }
    true
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 15_000) =
    waitUntil(timeout) { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForGone(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

/** Types into the index-th text field on screen; a sheet's or dialog's fields come after those behind it. */
fun ComposeTestRule.typeInto(index: Int, text: String) {
    onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
}

fun ComposeTestRule.createVault(email: String = TestVault.email()) {
    waitForText("Welcome back.")
    onNodeWithText("Create").performClick()
    typeInto(0, email); typeInto(1, PASSWORD); typeInto(2, PASSWORD)
    onNodeWithText("Create vault").performClick()
    waitForText("No entries") // the empty vault has finished loading
}

/** Signs in with "Trust this device" left on, as the sign-in screen starts. */
fun ComposeTestRule.signIn(email: String) {
    waitForText("Welcome back.")
    typeInto(0, email); typeInto(1, PASSWORD)
    onNodeWithText("Unlock vault").performClick()
}

/** Saves the last compose root as a PNG (needs @GraphicsMode(NATIVE)). */
fun ComposeTestRule.screenshot(file: File) {
    val view = (onAllNodes(isRoot()).fetchSemanticsNodes().last().root as ViewRootForTest).view.rootView
    val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    runOnUiThread { view.draw(Canvas(bmp)) }
    file.parentFile?.mkdirs()
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

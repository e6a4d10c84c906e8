/*
 * Exercises the in-app update check from the Settings Build row, against a version.json and an APK
 * served from TestVault's updates directory. publish writes the manifest the app reads. Each tap
 * on the Build row moves the update one step: check, then download, then install. The tests assert
 * the row's text, the downloaded file and the intents the app starts.
 */
package com.qualafen.passwordmanager

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class UpdateFlowTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The server serves updatesDir under /updates/, so this manifest is fetched from updatesUrl
     * plus apk/version.json.
     */
    private val manifest = File(TestVault.updatesDir, "apk/version.json")

    /**
     * A null size is written into the JSON as null, so the manifest then gives no expected size;
     * the download URL points at app.apk beside the manifest.
     */
    private fun publish(sha: String, size: Int? = null) {
        manifest.parentFile!!.mkdirs()
        manifest.writeText(
            """{"versionName":"1.1","versionCode":2,"gitSha":"$sha","sizeBytes":$size,"downloadUrl":"${TestVault.server.updatesUrl}apk/app.apk"}""",
        )
    }

    private fun openBuildRow() {
        launchApp()
        rule.createVault()
        rule.onNodeWithText("Settings").performClick()
        tapBuild()
    }

    private fun tapBuild() = rule.onNodeWithText("Build").performScrollTo().performClick()

    /**
     * A newer build is offered, downloaded, and handed to the installer once allowed; a file
     * of another size than the manifest's is refused.
     */
    @Test fun newerBuildIsDownloadedAndInstalled() {
        // The bytes run through every byte value in turn, so a truncated or reordered download
        // fails the array comparison below.
        val apkBytes = ByteArray(200_000) { it.toByte() }
        File(TestVault.updatesDir, "apk/app.apk").apply { parentFile!!.mkdirs() }.writeBytes(apkBytes)
        // The manifest claims one byte more than the file holds, so the download must be refused
        // and no APK kept.
        publish("abc1234", apkBytes.size + 1)
        openBuildRow()
        rule.waitForText("v 1.1 available", substring = true)
        tapBuild()
        rule.waitForText("update failed: APK download is 200000 bytes, expected 200001")
        // The test expects the APK at updates/securevault-<gitSha>.apk in the external cache, or
        // in the internal cache when there is no external one.
        val apk = File(app.externalCacheDir ?: app.cacheDir, "updates/securevault-abc1234.apk")
        assertFalse(apk.exists())

        // With the size corrected, the next tap checks again and the tap after that downloads.
        publish("abc1234", apkBytes.size)
        tapBuild()
        rule.waitForText("v 1.1 available", substring = true)
        tapBuild()
        rule.waitForText("ready · tap to install")
        assertArrayEquals(apkBytes, apk.readBytes())

        // Until installs from unknown sources are allowed, tapping install must open this
        // package's unknown-sources settings rather than the installer.
        tapBuild()
        rule.waitForIdle()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        tapBuild()
        rule.waitForIdle()
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer must get a FileProvider content URI for the cached APK under the app's
        // fileprovider authority, not a raw file path.
        assertEquals(FileProvider.getUriForFile(app, "com.qualafen.passwordmanager.fileprovider", apk), installer.data)
    }

    /** The same build is up to date; a missing manifest shows the error, and a tap checks again. */
    @Test fun sameBuildIsUpToDateAndMissingManifestFails() {
        // A manifest naming the running build's own GIT_SHA makes the installed build current.
        publish(BuildConfig.GIT_SHA)
        openBuildRow()
        rule.waitForText("up to date · v ${BuildConfig.GIT_SHA}")

        // With the manifest removed, the server answers 404, which must appear as the failure
        // text.
        manifest.delete()
        tapBuild()
        rule.waitForText("update failed: HTTP 404", substring = true)
    }
}

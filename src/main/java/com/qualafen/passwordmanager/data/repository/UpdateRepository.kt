package com.qualafen.passwordmanager.data.repository

import android.content.Context
import com.qualafen.passwordmanager.data.api.UpdateApiClient
import com.qualafen.passwordmanager.data.models.RemoteVersion
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UpdateRepository(private val context: Context) {

    /** Fetches the `version.json` manifest describing the latest release. */
    suspend fun fetchLatest(): RemoteVersion =
        UpdateApiClient.api.getVersion(UpdateApiClient.VERSION_URL)

    private fun cacheDir(): File {
        val base = context.externalCacheDir ?: context.cacheDir
        val dir = File(base, "updates")
        dir.mkdirs()
        return dir
    }

    fun apkFileFor(version: RemoteVersion): File {
        val tag = version.effectiveSha.ifEmpty { version.versionCode.toString() }
        return File(cacheDir(), "securevault-$tag.apk")
    }

    /** Streams the APK to a temp file and renames it to the final path on success.
     *  Reports progress via [onProgress] in 0f..1f range when the total size is known. */
    suspend fun downloadApk(
        version: RemoteVersion,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val finalFile = apkFileFor(version)
        val tempFile = File(finalFile.parentFile, "${finalFile.name}.part")

        val resp = UpdateApiClient.api.downloadApk(version.downloadUrl)
        val total = resp.contentLength().takeIf { it > 0 } ?: (version.sizeBytes ?: -1L)

        resp.byteStream().use { input ->
            FileOutputStream(tempFile).use { output ->
                val buf = ByteArray(64 * 1024)
                var read = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n == -1) break
                    output.write(buf, 0, n)
                    read += n
                    if (total > 0) onProgress((read.toDouble() / total).toFloat())
                }
                output.flush()
            }
        }

        // A file of another size than the manifest gives is cut short or not that release.
        val size = tempFile.length()
        if (version.sizeBytes != null && size != version.sizeBytes) {
            tempFile.delete()
            throw IOException("APK download is $size bytes, expected ${version.sizeBytes}")
        }

        // Move the completed temp file into place; fall back to copying if the rename fails.
        if (!tempFile.renameTo(finalFile)) {
            tempFile.copyTo(finalFile, overwrite = true)
            tempFile.delete()
        }

        if (!finalFile.exists() || finalFile.length() == 0L) {
            throw IOException("APK download produced empty file")
        }
        finalFile
    }

    /** Best-effort cleanup of older downloaded apks. */
    fun cleanOldApks(keep: File? = null) {
        runCatching {
            cacheDir().listFiles()?.forEach { f ->
                if (f.absolutePath != keep?.absolutePath) f.delete()
            }
        }
    }
}

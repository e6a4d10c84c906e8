/*
 * Models each step of the app update flow as a sealed hierarchy, so a when over it can cover every
 * case; Downloading carries progress, and Ready holds the downloaded APK file.
 */
package com.qualafen.passwordmanager.viewmodel

import com.qualafen.passwordmanager.data.models.RemoteVersion
import java.io.File

/** Progress for the release-update flow (check → download → ready). */
sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    data class UpToDate(val current: String) : UpdateState()
    data class Available(val remote: RemoteVersion) : UpdateState()
    data class Downloading(val remote: RemoteVersion, val progress: Float) : UpdateState()
    data class Ready(val remote: RemoteVersion, val apk: File) : UpdateState()
    data class Error(val message: String) : UpdateState()
}

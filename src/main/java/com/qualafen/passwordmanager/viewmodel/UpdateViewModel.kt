/*
 * Runs the app's self-update as a chain of states published through a StateFlow. checkForUpdates
 * fetches remote version info and chooses Available or UpToDate. download works only from
 * Available, reports progress, and ends in Ready. install works only from Ready. Any exception
 * during a check or a download becomes an Error holding its message, and reset returns to Idle.
 */
package com.qualafen.passwordmanager.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.qualafen.passwordmanager.BuildConfig
import com.qualafen.passwordmanager.data.models.RemoteVersion
import com.qualafen.passwordmanager.data.repository.UpdateRepository
import com.qualafen.passwordmanager.utils.ApkInstaller
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class UpdateViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = UpdateRepository(application)

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    /**
     * This is a read-only view of _state, and only this class writes to it.
     */
    val state: StateFlow<UpdateState> = _state

    /**
     * These values come from BuildConfig. Because currentSha is neither empty nor "dev", isNewer
     * compares SHAs whenever the remote one is known.
     */
    val currentVersionCode: Int get() = BuildConfig.VERSION_CODE
    val currentVersionName: String get() = BuildConfig.VERSION_NAME
    val currentSha: String get() = BuildConfig.GIT_SHA
    val currentBuildTime: String get() = BuildConfig.BUILD_TIME

    fun checkForUpdates() {
        viewModelScope.launch {
            // Checking is published before the fetch starts. The coroutine runs in viewModelScope,
            // so it is cancelled when the ViewModel is cleared.
            _state.value = UpdateState.Checking
            try {
                val remote = repository.fetchLatest()
                _state.value = if (isNewer(remote)) {
                    UpdateState.Available(remote)
                } else {
                    // UpToDate reports the local SHA, not the remote one.
                    UpdateState.UpToDate(currentSha)
                }
            } catch (e: Exception) {
                _state.value = UpdateState.Error(e.message ?: "Failed to fetch version info")
            }
        }
    }

    private fun isNewer(remote: RemoteVersion): Boolean {
        // Example: local "abc" and remote "def" count as newer even if the remote versionCode is
        // lower. If the local SHA is "dev", a remote code of 12 beats a local 11.
        return if (currentSha.isNotEmpty() && currentSha != "dev" && remote.effectiveSha.isNotEmpty()) {
            // Both commit SHAs are known: any difference counts as an update
            remote.effectiveSha != currentSha
        } else {
            // Otherwise fall back to comparing version codes
            remote.versionCode > currentVersionCode
        }
    }

    fun download() {
        val current = _state.value
        // Nothing happens unless a check found an update. The remote value is captured before
        // launch, so later state changes cannot alter it.
        if (current is UpdateState.Available) {
            val remote = current.remote
            viewModelScope.launch {
                _state.value = UpdateState.Downloading(remote, 0f)
                try {
                    val apk = repository.downloadApk(remote) { progress ->
                        _state.value = UpdateState.Downloading(remote, progress.coerceIn(0f, 1f))
                    }
                    // This runs only after a successful download, and a failure here also ends in
                    // Error.
                    repository.cleanOldApks(apk)
                    _state.value = UpdateState.Ready(remote, apk)
                } catch (e: Exception) {
                    _state.value = UpdateState.Error(e.message ?: "Download failed")
                }
            }
        }
    }

    fun install() {
        // In any state other than Ready, the call silently returns.
        val ready = _state.value as? UpdateState.Ready ?: return
        val ctx = getApplication<Application>()
        if (!ApkInstaller.canInstall(ctx)) {
            // The state stays Ready, so install can be called again once permission is granted.
            ApkInstaller.openInstallPermissionSettings(ctx)
            return
        }
        ApkInstaller.install(ctx, ready.apk)
    }

    fun reset() {
        _state.value = UpdateState.Idle
    }
}

package com.qualafen.passwordmanager.ui.screens

import androidx.compose.runtime.Composer

import com.qualafen.passwordmanager.viewmodel.AuthViewModel
import com.qualafen.passwordmanager.viewmodel.UpdateViewModel
import com.qualafen.passwordmanager.viewmodel.VaultViewModel

/** Re-runs the settings screen content with the captured arguments. */
class SettingsScreenRestartLambda(
    private val text: String,
    private val authViewModel: AuthViewModel,
    private val vaultViewModel: VaultViewModel,
    private val updateViewModel: UpdateViewModel,
    private val firstAction: () -> Unit,
    private val secondAction: () -> Unit,
    private val thirdAction: () -> Unit,
    private val fourthAction: () -> Unit,
    private val fifthAction: () -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer?, Int, Unit> {
  override fun invoke(composer: Composer?, force: Int) {
    // Captured arguments pass through unchanged, followed by composer and force; their order must
    // match settingsScreenContent's parameter list.
    settingsScreenContent(text, authViewModel, vaultViewModel, updateViewModel, firstAction, secondAction, thirdAction, fourthAction, fifthAction, changedFlags, defaultFlags, composer, force)
  }
}

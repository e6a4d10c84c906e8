/*
 * Names four sections, whose ordinals run from Vault to Settings.
 */
package com.qualafen.passwordmanager.ui.screens

enum class VaultSection {
    Vault,
    Audit,
    Generate,
    Settings,
}

/*
 * Gives each vault entry kind a stored string key and a display label.
 */
package com.qualafen.passwordmanager.data.models

enum class EntryType(val key: String, val label: String) {
    LOGIN("login", "Login"),
    SECURE_NOTE("secure_note", "Secure Note"),
    CREDIT_CARD("credit_card", "Credit Card"),
    IDENTITY("identity", "Identity"),
    BANK_ACCOUNT("bank_account", "Bank Account"),
    SSH_KEY("ssh_key", "SSH Key"),
    WIFI("wifi", "WiFi");

    companion object {
        /**
         * Null or unknown keys resolve to LOGIN instead of failing.
         */
        fun fromKey(key: String?) = values().firstOrNull { it.key == key } ?: LOGIN
    }
}

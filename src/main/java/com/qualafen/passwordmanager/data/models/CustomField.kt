/*
 * Pairs a label with a value and a hidden flag.
 */
package com.qualafen.passwordmanager.data.models

data class CustomField(
    val label: String,
    val value: String,
    val hidden: Boolean
)

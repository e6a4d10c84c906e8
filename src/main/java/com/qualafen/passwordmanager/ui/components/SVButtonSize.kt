/*
 * Declares three size constants, Sm, Md and Lg, holding no data.
 */
package com.qualafen.passwordmanager.ui.components

enum class SVButtonSize { Sm, Md, Lg }

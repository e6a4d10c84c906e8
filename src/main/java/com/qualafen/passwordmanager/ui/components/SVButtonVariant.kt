/*
 * Declares five variant constants, Primary through Cyan, holding no data.
 */
package com.qualafen.passwordmanager.ui.components

enum class SVButtonVariant { Primary, Secondary, Ghost, Danger, Cyan }

/*
 * Request body carrying a single favorite flag.
 */
package com.qualafen.passwordmanager.data.models

data class FavoriteRequest(val isFavorite: Boolean)

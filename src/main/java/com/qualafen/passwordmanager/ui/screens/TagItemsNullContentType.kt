package com.qualafen.passwordmanager.ui.screens

// Default content type for tag items: none.
internal object TagItemsNullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all tag items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}

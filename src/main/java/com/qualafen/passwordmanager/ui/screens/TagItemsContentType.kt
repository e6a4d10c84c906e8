/*
 * Turns a per-item content-type function into an index-based one by reading items[index].
 */
package com.qualafen.passwordmanager.ui.screens

internal class TagItemsContentType(
    private val contentTypeOf: (Any?) -> Any?,
    private val items: List<@JvmSuppressWildcards Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeOf(items[index])
}

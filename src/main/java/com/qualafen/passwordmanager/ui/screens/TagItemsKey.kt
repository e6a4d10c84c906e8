/*
 * Maps an index to a non-null key by applying keyOf to items[index].
 */
package com.qualafen.passwordmanager.ui.screens

internal class TagItemsKey(
    private val keyOf: (Any?) -> Any,
    private val items: List<@JvmSuppressWildcards Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyOf(items[index])
}

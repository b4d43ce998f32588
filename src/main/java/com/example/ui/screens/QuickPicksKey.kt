/*
 * Adapts a key function over items into the index-based form a lazy list asks for.
 */
package com.example.ui.screens

// Maps a lazy list index to the key of the item at that index.
internal class QuickPicksKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to a lazy-list key by passing both the index and the item to the key function.
 */
package com.example.ui.screens

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

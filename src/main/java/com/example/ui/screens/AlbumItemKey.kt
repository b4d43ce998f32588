/*
 * Turns a per-item key function into a lookup that takes a list index.
 */
package com.example.ui.screens

class AlbumItemKey(
    val key: (Any?) -> Any,
    val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

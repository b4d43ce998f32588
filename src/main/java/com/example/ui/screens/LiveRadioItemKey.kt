/*
 * Maps a list index to the key of the item at that index.
 */
package com.example.ui.screens

class LiveRadioItemKey(
    val key: (Any?) -> Any,
    val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

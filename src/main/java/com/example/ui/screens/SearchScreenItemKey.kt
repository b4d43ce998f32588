/*
 * Maps a list index to the key computed from that element.
 */
package com.example.ui.screens

internal class SearchScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Maps a list index to a carousel key by applying the key function to that index's item.
 */
package com.example.ui.screens

internal class PlaylistCarouselKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

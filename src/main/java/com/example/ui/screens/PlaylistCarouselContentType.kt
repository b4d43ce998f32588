/*
 * Maps a list index to a carousel content type by applying contentType to that index's item.
 */
package com.example.ui.screens

internal class PlaylistCarouselContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}

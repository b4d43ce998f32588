/*
 * Maps a list index to its track's content type; an index outside the list throws.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

private class ItemContentTypeLookup(
    private val contentType: (TrackEntity) -> Any?,
    private val items: List<TrackEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

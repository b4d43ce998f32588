/*
 * Maps a list index to its track's key; an index outside the list throws.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

private class ItemKeyLookup(
    private val key: (TrackEntity) -> Any,
    private val items: List<TrackEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

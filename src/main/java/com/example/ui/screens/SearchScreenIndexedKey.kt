/*
 * Turns a list index into an item key by applying key to the track stored at that index.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

internal class SearchScreenIndexedKey(
    private val key: (TrackEntity) -> Any,
    private val items: List<TrackEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Supplies lazy-list keys by pairing each index with its track.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity

/**
 * Maps a list index to the caller's key for the item at that index.
 */
internal class ListenerStatsItemKey(
    private val key: (Int, TrackEntity) -> Any,
    private val items: List<TrackEntity>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int) = key(index, items[index])
}

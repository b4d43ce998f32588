/*
 * Maps a lazy-list position to the item key found by applying key to the playlist at that index.
 */
package com.example.ui.screens

import com.example.data.local.PlaylistWithTracks
import kotlin.jvm.internal.Lambda

class SearchScreenPlaylistKeys(val key: (PlaylistWithTracks) -> Any, val items: List<PlaylistWithTracks>) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}

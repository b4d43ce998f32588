/*
 * Maps a lazy-list position to the content type of the playlist there, passing on contentType's
 * result, null included, unchanged.
 */
package com.example.ui.screens

import com.example.data.local.PlaylistWithTracks
import kotlin.jvm.internal.Lambda

class SearchScreenPlaylistContentTypes(val contentType: (PlaylistWithTracks) -> Any?, val items: List<PlaylistWithTracks>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}

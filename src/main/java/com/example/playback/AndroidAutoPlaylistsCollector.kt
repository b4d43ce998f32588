/*
 * Collects playlist entries and, on the main thread, tells the media session the playlists browse
 * tab changed, passing the list size as the child count.
 */
package com.example.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class AndroidAutoPlaylistsCollector(
    private val service: UpMusicPlaybackService
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        withContext(Dispatchers.Main) {
            service.mediaSession?.notifyChildrenChanged("auto_tab_playlists", value.size, null)
        }
    }
}

/*
 * Turns each emitted count into child-change notifications on the service's media session for two
 * fixed browse parents.
 */
package com.example.playback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ChildrenChangedCollector(
    private val service: UpMusicPlaybackService,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Runs the session calls on the main thread; if the session is null, both calls are
        // skipped.
        withContext(Dispatchers.Main) {
            service.mediaSession?.notifyChildrenChanged("auto_folder_downloads", value, null)
            service.mediaSession?.notifyChildrenChanged("auto_tab_recents", value, null)
        }
    }
}

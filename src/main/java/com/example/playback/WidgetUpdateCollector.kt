/*
 * Refreshes the widget through UpMusicWidgetUpdater for every sync key received, using the
 * controller's context and its state value at that moment.
 */
package com.example.playback

import com.example.widget.UpMusicWidgetUpdater
import kotlinx.coroutines.flow.FlowCollector

internal class WidgetUpdateCollector(
    private val controller: PlaybackController,
) : FlowCollector<PlaybackController.WidgetSyncKey> {
    override suspend fun emit(value: PlaybackController.WidgetSyncKey) {
        // The key only signals a change; the widget is refreshed from the full current state.
        UpMusicWidgetUpdater.updateFromPlaybackState(controller.context, controller._state.value)
    }
}

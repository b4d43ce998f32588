/*
 * Renders the home shelf at one lazy list index by taking that section from items and handing it
 * to HomeDynamicShelfSection. Current track, active radio and live radio ids, and the playing flag
 * go along, together with a click handler. That handler is a HomeShelfItemClickHandler built for
 * the section and remembered across recompositions.
 */
package com.example.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.data.local.TrackEntity
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.ui.navigation.CollectionKind
import com.example.ui.viewmodel.HomeShelfUiModel

internal class HomeScreenShelfItemContent(
    private val items: List<HomeShelfUiModel>,
    private val currentTrackId: String?,
    private val activeRadioId: String?,
    private val activeLiveRadioId: String?,
    private val isPlaying: Boolean,
    private val onPlayRadio: (PanelRadioItem) -> Unit,
    private val onPlayLiveRadio: (PanelLiveRadioItem) -> Unit,
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val onOpenCollection: (CollectionKind, String, String) -> Unit,
    private val onSyncPanelClick: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since the lookup throws otherwise.
        val item = items[index]
        // The keys cover everything the handler captures, so a changed section or callback builds
        // a new handler instead of keeping one that calls stale values. When none of them change,
        // the same instance is reused.
        val onItemClick = remember(item, onPlayTrack, onOpenCollection, onSyncPanelClick, onPlayRadio, onPlayLiveRadio) {
            HomeShelfItemClickHandler(
                section = item,
                onPlayTrack = onPlayTrack,
                onOpenCollection = onOpenCollection,
                onSyncPanelClick = onSyncPanelClick,
                onPlayRadio = onPlayRadio,
                onPlayLiveRadio = onPlayLiveRadio,
            )
        }
        // The playback state is passed through unchanged, so this section only picks the data and
        // the handler.
        HomeDynamicShelfSection(
            section = item,
            currentTrackId = currentTrackId,
            activeRadioId = activeRadioId,
            activeLiveRadioId = activeLiveRadioId,
            isPlaying = isPlaying,
            onItemClick = onItemClick,
        )
    }
}

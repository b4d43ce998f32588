/*
 * Turns a tap on a home shelf item into one action, chosen by the item's kind: play a track, open
 * a playlist or album, start a radio or live radio stream, or request a panel sync. The enclosing
 * shelf section is fixed at construction, so a track tap can play within that shelf's queue rather
 * than alone. The handler never returns a value and does nothing when the data its kind needs is
 * absent.
 */
package com.example.ui.screens

import com.example.data.local.TrackEntity
import com.example.data.panel.PanelHomeItemKind
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.ui.navigation.CollectionKind
import com.example.ui.viewmodel.HomeShelfItemUiModel
import com.example.ui.viewmodel.HomeShelfUiModel

internal class HomeShelfItemClickHandler(
    private val section: HomeShelfUiModel,
    private val onPlayTrack: (TrackEntity, List<TrackEntity>) -> Unit,
    private val onOpenCollection: (CollectionKind, String, String) -> Unit,
    private val onSyncPanelClick: () -> Unit,
    private val onPlayRadio: (PanelRadioItem) -> Unit,
    private val onPlayLiveRadio: (PanelLiveRadioItem) -> Unit,
) : (HomeShelfItemUiModel) -> Unit {
    override fun invoke(item: HomeShelfItemUiModel) {
        when (item.kind) {
            PanelHomeItemKind.TRACK -> {
                // A track item without an entity is ignored.
                val track = item.trackEntity ?: return
                // An empty shelf queue falls back to a single-track queue, so with trackQueue
                // empty a tap on track T plays queue [T].
                val queue = section.trackQueue.ifEmpty { listOf(track) }
                onPlayTrack(track, queue)
            }
            PanelHomeItemKind.PLAYLIST -> {
                val playlistId = item.localPlaylistId
                // A playlist with no local id has no collection to open, so the tap requests a
                // sync instead.
                if (playlistId != null) {
                    onOpenCollection(CollectionKind.PLAYLIST, playlistId.toString(), item.title)
                } else {
                    onSyncPanelClick()
                }
            }
            PanelHomeItemKind.CATALOG -> {
                // Without an album key the title serves as the album key, and it is also the title
                // shown.
                val key = item.albumKey ?: item.title
                onOpenCollection(CollectionKind.ALBUM, key, item.title)
            }
            // Radio and live radio items lacking their payload are ignored.
            PanelHomeItemKind.RADIO -> item.radioItem?.let(onPlayRadio)
            PanelHomeItemKind.LIVE_RADIO -> item.liveRadioItem?.let(onPlayLiveRadio)
        }
    }
}

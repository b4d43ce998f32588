/*
 * Turns one snapshot of eleven upstream values into a single HomeUiState for the home screen. It
 * matches panel playlists to local playlists, enriches track items with locally converted tracks,
 * and cleans catalog labels. Each panel section becomes a shelf of items, duplicates are removed,
 * and sections with no items are dropped. Empty radio lists fall back to the feed's own lists, and
 * the largest live radio count is kept.
 */
package com.example.ui.viewmodel

import com.example.data.panel.PanelHomeFeed
import com.example.data.panel.PanelHomeItemKind
import com.example.data.panel.PanelLiveRadioItem
import com.example.data.panel.PanelRadioItem
import com.example.data.panel.PanelSyncUiState
import com.example.data.panel.UpMusicPanelSource
import kotlinx.coroutines.flow.FlowCollector

internal class HomeUiStateCombiner(
    private val viewModel: UpMusicViewModel
) {

    // Builds the home state from the latest values of the combined flows and emits it.
    suspend fun emitState(collector: FlowCollector<HomeUiState>, values: Array<Any?>) {
        // Each position is cast to a fixed type, so the order of the flows that fill this array
        // must match these indexes exactly, or the cast throws ClassCastException.
        val firstCount = values[0] as Int
        val secondCount = values[1] as Int
        val panelQueueSuggestions = values[2] as List<com.example.data.local.TrackEntity>
        val searchHistory = values[3] as List<com.example.data.local.TrackEntity>
        val libraryAlbums = values[4] as List<com.example.data.local.AlbumSummaryRow>
        val libraryPlaylists = values[5] as List<com.example.data.local.PlaylistSummaryRow>
        val panelSyncState = values[6] as PanelSyncUiState
        val panelHomeFeed = values[7] as PanelHomeFeed
        val panelRadios = values[8] as List<PanelRadioItem>
        val panelLiveRadios = values[9] as List<PanelLiveRadioItem>
        val panelLiveRadiosTotalCount = values[10] as Int
        // Playlists with a null remoteId are skipped. If two playlists share a remoteId, toMap
        // keeps the later one.
        val localPlaylistIdsByRemote = libraryPlaylists.mapNotNull { playlist ->
            playlist.remoteId?.let { remoteId -> remoteId to playlist.id }
        }.toMap()
        // Names are trimmed and lowercased, so " Chill " and "chill" share the key "chill". For
        // duplicate keys the last playlist wins.
        val localPlaylistIdsByName = libraryPlaylists.associateBy(
            keySelector = { it.name.trim().lowercase() },
            valueTransform = { it.id }
        )
        val panelHomeSections = panelHomeFeed.homeSections.mapNotNull { section ->
            val sectionCachedTracks = mutableListOf<com.example.data.local.TrackEntity>()
            val items = section.items.map { item ->
                when (item.kind) {
                    PanelHomeItemKind.TRACK -> {
                        // A null item.track gives a null cachedTrack, and the model then falls
                        // back to the item's own title, subtitle and cover.
                        val cachedTrack = item.track?.let { viewModel.repository.panelTrackToEntity(it) }
                        cachedTrack?.let(sectionCachedTracks::add)
                        // The converted track's artist replaces the subtitle only when it is not
                        // blank. Title and artworkPath override the item's values whenever a track
                        // was converted.
                        HomeShelfItemUiModel(
                            kind = PanelHomeItemKind.TRACK,
                            id = item.id,
                            title = cachedTrack?.title ?: item.title,
                            subtitle = cachedTrack?.artist?.ifBlank { item.subtitle } ?: item.subtitle,
                            coverUrl = cachedTrack?.artworkPath ?: item.coverUrl,
                            trackEntity = cachedTrack
                        )
                    }

                    PanelHomeItemKind.PLAYLIST -> {
                        // The remote key lookup is tried first and the name match second.
                        // playlistId stays null when neither finds a local playlist.
                        val playlistId = localPlaylistIdsByRemote[UpMusicPanelSource.toRemotePlaylistKey(item.id)]
                            ?: localPlaylistIdsByName[item.title.trim().lowercase()]
                        HomeShelfItemUiModel(
                            kind = PanelHomeItemKind.PLAYLIST,
                            id = item.id,
                            title = item.title,
                            subtitle = item.subtitle,
                            coverUrl = item.coverUrl,
                            localPlaylistId = playlistId
                        )
                    }

                    PanelHomeItemKind.CATALOG -> {
                        // Underscores become spaces, runs matched by MULTI_SPACE_REGEX collapse to
                        // one space, and the ends are trimmed, so "hip_hop" shows and searches as
                        // "hip hop".
                        val catalogValue = item.title.replace('_', ' ')
                            .replace(UpMusicViewModel.MULTI_SPACE_REGEX, " ")
                            .trim()
                        HomeShelfItemUiModel(
                            kind = PanelHomeItemKind.CATALOG,
                            id = item.id,
                            title = catalogValue,
                            subtitle = item.subtitle,
                            coverUrl = item.coverUrl,
                            albumKey = catalogValue
                        )
                    }

                    PanelHomeItemKind.RADIO -> {
                        HomeShelfItemUiModel(
                            kind = PanelHomeItemKind.RADIO,
                            id = item.id,
                            title = item.title,
                            subtitle = item.subtitle,
                            coverUrl = item.coverUrl,
                            radioItem = item.radio
                        )
                    }

                    PanelHomeItemKind.LIVE_RADIO -> {
                        HomeShelfItemUiModel(
                            kind = PanelHomeItemKind.LIVE_RADIO,
                            id = item.id,
                            title = item.title,
                            subtitle = item.subtitle,
                            coverUrl = item.coverUrl,
                            liveRadioItem = item.liveRadio
                        )
                    }
                }
            }.distinctBy { item -> item.kind to item.id }

            // Sections whose items are all missing or duplicates produce no shelf.
            if (items.isEmpty()) {
                null
            } else {
                // trackQueue is filled while items are mapped, so it can still hold duplicates
                // of items removed above. It is deduped here by track id.
                HomeShelfUiModel(
                    id = section.id,
                    title = section.title,
                    subtitle = section.subtitle,
                    kind = section.kind,
                    items = items,
                    trackQueue = sectionCachedTracks.distinctBy { track -> track.id }
                )
            }
        }.distinctBy { it.id }
        // Only the first 15 feed tracks are converted. Deduping afterwards by id can leave fewer
        // than 15.
        val panelTopTracks = panelHomeFeed.topTracks.take(15)
            .map { viewModel.repository.panelTrackToEntity(it) }
            .distinctBy { it.id }
        // The feed's radios are used only when the separately supplied list is empty.
        val panelRecommendedRadios = panelRadios.ifEmpty { panelHomeFeed.radios }.distinctBy { it.id }
        val panelRecommendedLiveRadios = panelLiveRadios.ifEmpty {
            panelHomeFeed.liveRadios
        }.distinctBy { it.id }
        // The largest of the three counts is shown. For example, 0, 40 and 12 give 40, and the
        // count can never be lower than the number of radios actually listed.
        val effectivePanelLiveRadiosTotalCount = maxOf(
            panelLiveRadiosTotalCount,
            panelHomeFeed.liveRadiosTotalCount,
            panelRecommendedLiveRadios.size
        )

        // The arguments are positional, so their order must follow the HomeUiState constructor.
        val state = HomeUiState(
            firstCount,
            secondCount,
            panelQueueSuggestions,
            searchHistory,
            libraryAlbums,
            libraryPlaylists,
            panelSyncState.isSyncing,
            panelHomeSections,
            panelTopTracks,
            panelRecommendedRadios,
            panelRecommendedLiveRadios,
            effectivePanelLiveRadiosTotalCount
        )
        collector.emit(state)
    }
}

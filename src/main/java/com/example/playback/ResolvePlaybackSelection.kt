/*
 * Turns a media-item playback request into a resolved queue, start index and start position. It
 * returns null when nothing needs resolving and an empty resolution when the auth check fails.
 * Otherwise it picks one primary item and routes either on its voice search query or on its media
 * id, exact value or prefix, to resolver helpers. Any other ids are looked up as tracks in the
 * repository.
 */
package com.example.playback

import androidx.media3.common.MediaItem
import kotlinx.coroutines.flow.first

internal suspend fun AndroidAutoMediaLibrary.resolvePlaybackSelection(
    requestedItems: List<MediaItem>,
    requestedStartIndex: Int,
    requestedStartPositionMs: Long,
    ): ResolvedAutoPlayback? {
        if (requestedItems.isEmpty()) return null
        // Only items without a local configuration need to be resolved here.
        if (requestedItems.none { it.localConfiguration == null }) return null
        // A failed auth check yields an empty, non-null resolution, which is distinct from the
        // null returned when there is nothing to resolve.
        if (!authChecker()) {
            return ResolvedAutoPlayback(
                mediaItems = emptyList(),
                startIndex = 0,
                startPositionMs = 0L,
                tracks = emptyList(),
            )
        }

        // A negative index is clamped to 0, and an index past the end falls back to the first
        // item, so index 5 of 3 items selects item 0.
        val primarySelection =
            requestedItems.getOrNull(requestedStartIndex.coerceAtLeast(0))
                ?: requestedItems.first()
        // A search query wins over the media id; a whitespace-only query trims to empty and falls
        // through to the id checks.
        val searchQuery = primarySelection.requestMetadata.searchQuery?.trim().orEmpty()
        if (searchQuery.isNotBlank()) {
            return resolveVoiceSearchPlayback(searchQuery)
        }
        val selectedMediaId = primarySelection.mediaId

        when {
            selectedMediaId == "auto_resume_last" -> {
                return resolvePlaybackResumption()
            }
            selectedMediaId.startsWith("auto_live_radio|") -> {
                val stationId = selectedMediaId.removePrefix("auto_live_radio|")
                return resolveLiveRadioPlayback(stationId)
            }
            selectedMediaId.startsWith("auto_radio|") -> {
                val trackId = selectedMediaId.removePrefix("auto_radio|")
                return resolveContinuousRadioPlayback(trackId)
            }
            selectedMediaId == "auto_shuffle|favorites" -> {
                // first() takes the flow's next emission, suspending until one arrives; shuffled
                // queues always start at index 0.
                val shuffledTracks =
                    repository.favoriteTracks
                        .first()
                        .shuffled()
                return buildTrackQueueResolution(shuffledTracks, startIndex = 0)
            }
            selectedMediaId.startsWith("auto_shuffle|playlist:") -> {
                // A playlist id that does not parse as a Long makes the whole call return null.
                val playlistId =
                    selectedMediaId.removePrefix("auto_shuffle|playlist:").toLongOrNull()
                        ?: return null
                val shuffledTracks =
                    repository.observeOrderedPlaylistTracks(playlistId).first().shuffled()
                return buildTrackQueueResolution(shuffledTracks, startIndex = 0)
            }
            selectedMediaId.startsWith("auto_playlist|") -> {
                val playlistId =
                    selectedMediaId.removePrefix("auto_playlist|").toLongOrNull()
                        ?: return null
                val playlistTracks = repository.observeOrderedPlaylistTracks(playlistId).first()
                return buildTrackQueueResolution(playlistTracks, startIndex = 0)
            }
            selectedMediaId.startsWith("auto_track|") -> {
                return resolveScopedTrackPlayback(selectedMediaId)
            }
            else -> {
                // The order of the request is kept, while blank ids and ids the repository does
                // not return are dropped, which can shift positions.
                val trackIds =
                    requestedItems
                        .map(MediaItem::mediaId)
                        .filter(String::isNotBlank)
                val tracksById = repository.getTracksByIds(trackIds)
                val requestedQueue = trackIds.mapNotNull(tracksById::get)
                // This check also keeps lastIndex from being -1, since coerceIn(0, -1) would
                // throw.
                if (requestedQueue.isEmpty()) return null
                // The index is clamped to the filtered queue, so index 4 with 3 found tracks
                // starts at index 2.
                return buildTrackQueueResolution(
                    tracks = requestedQueue,
                    startIndex = requestedStartIndex.coerceIn(0, requestedQueue.lastIndex),
                    startPositionMs = requestedStartPositionMs.coerceAtLeast(0L),
                )
            }
        }
    }

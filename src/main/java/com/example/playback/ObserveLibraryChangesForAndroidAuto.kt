/*
 * Reports later playlist library changes to a collector built around the playback service.
 */
package com.example.playback

import com.example.data.repository.MusicRepository
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

internal suspend fun observeLibraryChangesForAndroidAuto(
    repo: MusicRepository,
    service: UpMusicPlaybackService,
) {
    // Only id, track count and name reach the comparison, so changes to other row fields emit
    // nothing.
    PlaylistSummaryTextFlow(repo.playlistSummaries)
        .distinctUntilChanged()
        // Skip the initial emission; only later changes are reported.
        .drop(1)
        .collect(LibraryChangesCollector(service))
}

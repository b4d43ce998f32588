/*
 * Watches the repository's downloaded tracks and hands each later, distinct change to a
 * LibraryChangesCollector bound to this service.
 */
package com.example.playback

import com.example.data.repository.MusicRepository
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

internal suspend fun UpMusicPlaybackService.observeLibraryChangesForAndroidAuto(repo: MusicRepository) {
    // distinctUntilChanged drops consecutive equal values, so a repeated emission never reaches
    // the collector.
    ObserveLibraryChangesMapFlow(repo.downloadedTracks)
        .distinctUntilChanged()
        // Skip the current state so only later library changes are collected.
        .drop(1)
        .collect(LibraryChangesCollector(this@observeLibraryChangesForAndroidAuto))
}

/*
 * Adapts a one-track callback so that calling it sends that track to the view model's
 * downloadTrackForOffline.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellDownloadTrack_4_8_1(
    private val viewModel: UpMusicViewModel
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = viewModel.downloadTrackForOffline(track)
}

/*
 * Download adapter: each call passes the given track to downloadTrackForOffline on the captured
 * view model.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellDownloadTrack_5_7_1(
    private val viewModel: UpMusicViewModel
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = viewModel.downloadTrackForOffline(track)
}

/*
 * Forwards each TrackEntity it receives to the view model's downloadTrackForOffline, as a
 * one-argument function object.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

class DownloadTrackForOfflineCallback(
    private val viewModel: UpMusicViewModel
) : Function1<TrackEntity, Unit> {
    override fun invoke(track: TrackEntity) {
        viewModel.downloadTrackForOffline(track)
    }
}

/*
 * Builds a track callback that passes the track to the view model's downloadTrackForOffline.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellDownloadTrack6_12(viewModel: UpMusicViewModel): (TrackEntity) -> Unit = { track ->
        viewModel.downloadTrackForOffline(track)

}

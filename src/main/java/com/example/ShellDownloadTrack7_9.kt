/*
 * Builds a track callback that passes the track to the view model's downloadTrackForOffline.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellDownloadTrack7_9(viewModel: UpMusicViewModel): (TrackEntity) -> Unit = { track ->
        viewModel.downloadTrackForOffline(track)

}

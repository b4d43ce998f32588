/*
 * Builds a TrackEntity callback that hands each track to the view model's downloadTrackForOffline.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal fun DownloadTrackForOfflineReference(viewModel: UpMusicViewModel): (TrackEntity) -> Unit =
    viewModel::downloadTrackForOffline

/*
 * Builds a track callback that asks the view model to remove that track's offline download.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellRemoveOfflineDownload6_14(viewModel: UpMusicViewModel): (TrackEntity) -> Unit = { track ->
        viewModel.removeOfflineDownload(track)

}

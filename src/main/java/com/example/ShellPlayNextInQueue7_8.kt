/*
 * Builds a track callback that asks the view model to play that track next in the queue.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellPlayNextInQueue7_8(viewModel: UpMusicViewModel): (TrackEntity) -> Unit = { track ->
        viewModel.playNextInQueue(track)

}

/*
 * Builds a track callback that passes the track to the view model's toggleFavorite.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellToggleFavorite6_10(viewModel: UpMusicViewModel): (TrackEntity) -> Unit = { track ->
        viewModel.toggleFavorite(track)

}

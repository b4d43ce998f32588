/*
 * Turns a TrackEntity callback into a call to the view model's toggleFavorite for that track.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

class ToggleFavoriteCallback(
    private val viewModel: UpMusicViewModel
) : Function1<TrackEntity, Unit> {
    override fun invoke(track: TrackEntity) {
        viewModel.toggleFavorite(track)
    }
}

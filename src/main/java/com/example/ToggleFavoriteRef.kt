/*
 * Callback object that takes a track entity and hands it unchanged to the view model's
 * toggleFavorite.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ToggleFavoriteRef(private val viewModel: UpMusicViewModel) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = viewModel.toggleFavorite(track)
}

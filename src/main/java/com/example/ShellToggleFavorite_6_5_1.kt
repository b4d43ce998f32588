/*
 * Track callback that passes each track to toggleFavorite on the view model captured at
 * construction.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellToggleFavorite_6_5_1(
    private val viewModel: UpMusicViewModel
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = viewModel.toggleFavorite(track)
}

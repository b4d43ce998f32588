/*
 * Track callback that passes each track it receives to the view model's toggleFavorite and returns
 * nothing else.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal class ShellToggleFavorite_5_4_1(
    private val viewModel: UpMusicViewModel
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = viewModel.toggleFavorite(track)
}

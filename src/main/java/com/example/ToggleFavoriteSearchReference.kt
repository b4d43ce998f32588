/*
 * Builds a TrackEntity callback that hands each track to the view model's toggleFavorite.
 */
package com.example

import com.example.data.local.TrackEntity
import com.example.ui.viewmodel.UpMusicViewModel

internal fun ToggleFavoriteSearchReference(viewModel: UpMusicViewModel): (TrackEntity) -> Unit =
    viewModel::toggleFavorite

/*
 * Builds a no-argument callback bound to this view model's toggleLiveRadioFeaturedOnly.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ToggleLiveRadioFeaturedOnlyReference(viewModel: UpMusicViewModel): () -> Unit =
    viewModel::toggleLiveRadioFeaturedOnly

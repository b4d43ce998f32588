/*
 * Builds a no-argument callback bound to this view model's toggleLiveRadioOnlyOnline.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ToggleLiveRadioOnlyOnlineReference(viewModel: UpMusicViewModel): () -> Unit =
    viewModel::toggleLiveRadioOnlyOnline

/*
 * Builds a no-argument callback bound to this view model's clearLiveRadioFilters.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ClearLiveRadioFiltersReference(viewModel: UpMusicViewModel): () -> Unit =
    viewModel::clearLiveRadioFilters

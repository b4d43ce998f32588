/*
 * Builds a callback that passes each LiveRadioSortOption to the given view model's
 * selectLiveRadioSort.
 */
package com.example

import com.example.data.panel.LiveRadioSortOption
import com.example.ui.viewmodel.UpMusicViewModel

internal fun SelectLiveRadioSortReference(viewModel: UpMusicViewModel): (LiveRadioSortOption) -> Unit =
    viewModel::selectLiveRadioSort

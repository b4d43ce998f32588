/*
 * Builds a callback that passes each SearchFilter to the given view model's updateSearchFilter.
 */
package com.example

import com.example.ui.viewmodel.SearchFilter
import com.example.ui.viewmodel.UpMusicViewModel

internal fun UpdateSearchFilterReference(viewModel: UpMusicViewModel): (SearchFilter) -> Unit =
    viewModel::updateSearchFilter

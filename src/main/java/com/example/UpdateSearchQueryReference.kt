/*
 * Builds a String callback that forwards text to the view model's updateSearchQuery.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun UpdateSearchQueryReference(viewModel: UpMusicViewModel): (String) -> Unit =
    viewModel::updateSearchQuery

/*
 * Builds a no-argument callback bound to this view model's clearSearchHistory.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ClearSearchHistoryReference(viewModel: UpMusicViewModel): () -> Unit =
    viewModel::clearSearchHistory

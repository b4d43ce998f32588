/*
 * Builds a no-argument callback bound to this view model's recordCurrentSearchInHistory.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun RecordCurrentSearchInHistoryReference(viewModel: UpMusicViewModel): () -> Unit =
    viewModel::recordCurrentSearchInHistory

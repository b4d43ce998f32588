/*
 * Builds a String callback that forwards entries to the view model's removeSearchHistoryItem.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun RemoveSearchHistoryItemReference(viewModel: UpMusicViewModel): (String) -> Unit =
    viewModel::removeSearchHistoryItem

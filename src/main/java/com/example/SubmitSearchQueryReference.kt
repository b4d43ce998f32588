/*
 * Builds a String callback that forwards text to the view model's submitSearchQuery.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun SubmitSearchQueryReference(viewModel: UpMusicViewModel): (String) -> Unit =
    viewModel::submitSearchQuery

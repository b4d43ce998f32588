/*
 * Builds a callback that passes each LibraryTab to the given view model's selectLibraryTab.
 */
package com.example

import com.example.ui.viewmodel.LibraryTab
import com.example.ui.viewmodel.UpMusicViewModel

internal fun SelectLibraryTabReference(viewModel: UpMusicViewModel): (LibraryTab) -> Unit =
    viewModel::selectLibraryTab

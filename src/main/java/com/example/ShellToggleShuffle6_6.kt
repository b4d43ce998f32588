/*
 * Builds a no-argument callback that calls the view model's toggleShuffle.
 */
package com.example

import com.example.ui.viewmodel.UpMusicViewModel

internal fun ShellToggleShuffle6_6(viewModel: UpMusicViewModel): () -> Unit = {
            viewModel.toggleShuffle()

}
